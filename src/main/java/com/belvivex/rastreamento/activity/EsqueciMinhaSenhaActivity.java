/*
 * Lets a user ask the server to recover a password. The screen collects a login, typed on a number
 * keyboard, and an e-mail address, and checks both locally. If they pass, a background task posts
 * them as form fields to the LembrarSenha endpoint. The XML reply is scanned for a message, which
 * is shown in a toast while a spinner dialog covers the wait. The mAuthTask field holds the
 * running task and is cleared when the task finishes or is cancelled, so a tap during a running
 * request starts nothing new. The back button opens LoginActivity and closes this screen.
 */
package com.belvivex.rastreamento.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EsqueciMinhaSenhaActivity extends AppCompatActivity {
    /**
     * Non-null only while a request is running; lembrarSenha checks it to refuse a second request,
     * and both onPostExecute and onCancelled set it back to null.
     */
    private RecuperarSenhaTask mAuthTask = null;
    // UI references.
    private EditText mLoginView;
    private EditText mEmailView;
    private View mContentView;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_esqueci_minha_senha);

        mLoginView = findViewById(R.id.input_login);
        mLoginView.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
        mLoginView.setRawInputType(Configuration.KEYBOARD_12KEY);

        mEmailView = findViewById(R.id.input_email);

        Button mLembrarSenhaButton = findViewById(R.id.btn_lembrar_senha);
        mLembrarSenhaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before validation, so every path in lembrarSenha that starts
                // no task must dismiss it again; a started task dismisses it when it ends.
                progressDialog.show();
                lembrarSenha();
            }
        });

        Button mVoltarButton = findViewById(R.id.btn_voltar);
        mVoltarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carregarTelaLogin();
            }
        });

        // Built after the listeners are attached, which works because the dialog is first used on
        // a click, after onCreate has returned.
        progressDialog = new ProgressDialog(EsqueciMinhaSenhaActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Recuperando senha ....");
        progressDialog.setTitle("Atenção");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

    }

    /**
     * Only the length is checked: a 10-character login such as "1234567890" fails and any
     * 11-character one passes, whatever its characters.
     */
    private boolean isLoginValid(String login) {
        return login.length() >= 11;
    }


    /**
     * Validates the login and e-mail fields and starts the password recovery request.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no request is made.
     */
    private void lembrarSenha() {
        // A request is already in flight, so the dialog just opened by the click is closed and
        // nothing is sent.
        if (mAuthTask != null) {
            progressDialog.dismiss();
            return;
        }

        // Reseta error.
        mLoginView.setError(null);
        mEmailView.setError(null);

        // Guarda valores em variaveis.
        String login = mLoginView.getText().toString();
        String email = mEmailView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Rejects an empty address and any text that Android's built-in e-mail pattern does not
        // fully match.
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailView.setError(getString(R.string.error_email_obrigatorio));
            focusView = mEmailView;
            cancel = true;
        }

        // Testando se login é valido.
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.error_login_obrigatorio));
            focusView = mLoginView;
            cancel = true;
        } else if (!isLoginValid(login)) {
            mLoginView.setError(getString(R.string.error_login_obrigatorio));
            focusView = mLoginView;
            cancel = true;
        }

        // When cancel is true, focusView is non-null, because every branch that sets cancel also
        // sets focusView.
        if (cancel) {
            progressDialog.dismiss();
            // There was an error; don't send the request and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the password recovery request.
            mAuthTask = new RecuperarSenhaTask(login.toUpperCase(), email, this);
            mAuthTask.execute((Void) null);
        }
    }

    public void carregarTelaLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // SAIR_MANUAL is passed as false to the login screen, and finish() removes this screen so
        // that Back does not return to it.
        intent.putExtra(Constantes.SAIR_MANUAL, Boolean.FALSE);
        startActivity(intent);
        finish();
    }

    /**
     * Asynchronous task that asks the server to recover the user's password.
     */
    public class RecuperarSenhaTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Stays null unless the reply has a matching element or the connection fails;
         * onPostExecute shows a toast only when it is non-null.
         */
        private String mensagem;
        private final String mLogin;
        private final String mEmail;
        private Context context;

        RecuperarSenhaTask(String login, String email, Context context) {
            mLogin = login;
            mEmail = email;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays true unless one of the catch blocks below runs; a reply without a message
            // still counts as success.
            boolean sucesso = true;
            HttpPost post = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/LembrarSenha");
            List<NameValuePair> parameters = new ArrayList<NameValuePair>(2);
            parameters.add(new BasicNameValuePair("login", this.mLogin));
            parameters.add(new BasicNameValuePair("email", this.mEmail));
            try {
                post.setEntity(new UrlEncodedFormEntity(parameters));
                HttpResponse response = HTTPFachada.getHttpClient().execute(post);
                String xml = EntityUtils.toString(response.getEntity());
                Document doc = Util.convertStringToDocument(xml);
                NodeList nodeElements = doc.getDocumentElement().getChildNodes();
                // Walks only the direct children of the root element. Any element whose name
                // contains "mensagem", such as "mensagemErro", matches, and if several match, the
                // last one wins.
                if (nodeElements != null) {
                    int tamanho = nodeElements.getLength();
                    for (int i = 0; i < tamanho; ++i) {
                        if (nodeElements.item(i).getNodeType() == Node.ELEMENT_NODE) {
                            Element el = (Element) nodeElements.item(i);
                            if (el.getNodeName().contains("mensagem")) {
                                this.mensagem = el.getTextContent().trim();
                            }
                        }
                    }
                }
            } catch (ConnectException e) {
                sucesso = false;
                mensagem = context.getString(R.string.sem_conexao_servidor);
            } catch (UnknownHostException e) {
                sucesso = false;
                mensagem = context.getString(R.string.sem_conexao_servidor);
            } catch (Exception e) {
                sucesso = false;
                mensagem = null;
                e.printStackTrace();
            }

            return sucesso;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. It clears the task reference first so that a later tap can
            // start a new request.
            mAuthTask = null;
            if (this.mensagem != null) {
                Toast.makeText(getApplicationContext(), this.mensagem, Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so this method has to close the dialog
            // and free mAuthTask itself.
            progressDialog.dismiss();
            mAuthTask = null;

        }
    }
}
