/*
 * Runs the login screen: onCreate builds the form, creates a notification channel, asks for
 * missing permissions, starts Firebase and then calls carregarDadosLogin. carregarDadosLogin loads
 * saved credentials and two settings from the "DadosLogin" preferences into Constantes. It then
 * either logs in automatically, wipes the saved data after a manual exit, or removes the Firebase
 * messaging token. attemptLogin checks the form and starts UserLoginTask, which posts the
 * credentials, reads the JSON reply, saves or clears the preferences and, on success, opens
 * MainActivity with the client's data as extras. mAuthTask and progressDialog are shared: only one
 * request runs at a time, and every path that shows the dialog must dismiss it.
 */
package com.belvivex.rastreamento.activity;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.belvivex.rastreamento.R;
import com.belvivex.rastreamento.fachada.HTTPFachada;
import com.belvivex.rastreamento.util.Constantes;
import com.belvivex.rastreamento.util.Util;
import com.belvivex.rastreamento.vo.ClienteVO;
import com.belvivex.rastreamento.vo.EmpresaVO;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Non-null only while a login request is running; it is set in attemptLogin and cleared in
     * onPostExecute or onCancelled, so a second tap cannot start a parallel request.
     */
    private UserLoginTask mAuthTask = null;

    private EditText mLoginView;
    private EditText mPasswordView;
    private CheckBox chkLembrar;
    /**
     * Request code for the single batch request, which covers every missing permission and not
     * only location.
     */
    private static final int PERMISSIONS_REQUEST_LOCATION = 2;
    /**
     * Built in onCreate and shown at the start of every attemptLogin call, so each early return
     * and each task outcome dismisses it.
     */
    ProgressDialog progressDialog;

    private boolean hasPermission(String permission) {
        // Before API 23 permissions are granted at install time, so no runtime check is made and
        // the permission counts as granted.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        return (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Reads versionName from the PackageManager entry for this package. It returns null for a null
     * context or when the package lookup throws NameNotFoundException.
     */
    public static String getAppVersionName(Context context) {

        if (context == null) return null;


        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Checks eight permissions one by one and collects the ungranted ones in a set, so a single
     * system dialog asks for all of them together.
     */
    private void verificarPermissoes() {
        Set<String> dangerousPermissions = new HashSet<>();
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        String[] permissions1 = {Manifest.permission.ACCESS_COARSE_LOCATION};
        String[] permissions2 = {Manifest.permission.READ_PHONE_STATE};
        String[] permissions3 = {Manifest.permission.INTERNET};
        String[] permissions4 = {Manifest.permission.ACCESS_NETWORK_STATE};
        String[] permissions5 = {Manifest.permission.ACCESS_WIFI_STATE};
        String[] permissions6 = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        String[] permissions7 = {Manifest.permission.READ_EXTERNAL_STORAGE};


        if (!hasPermission(permissions[0])) {
            dangerousPermissions.add(permissions[0]);
        }
        if (!hasPermission(permissions1[0])) {
            dangerousPermissions.add(permissions1[0]);
        }
        if (!hasPermission(permissions2[0])) {
            dangerousPermissions.add(permissions2[0]);
        }
        if (!hasPermission(permissions3[0])) {
            dangerousPermissions.add(permissions3[0]);
        }
        if (!hasPermission(permissions4[0])) {
            dangerousPermissions.add(permissions4[0]);
        }
        if (!hasPermission(permissions5[0])) {
            dangerousPermissions.add(permissions5[0]);
        }
        if (!hasPermission(permissions6[0])) {
            dangerousPermissions.add(permissions6[0]);
        }
        if (!hasPermission(permissions7[0])) {
            dangerousPermissions.add(permissions7[0]);
        }


        // requestPermissions on an Activity exists only from API 23. Below that, hasPermission
        // answers true and the set stays empty anyway.
        if (!dangerousPermissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissionsToRequest = dangerousPermissions.toArray(new String[dangerousPermissions.size()]);
            requestPermissions(permissionsToRequest, PERMISSIONS_REQUEST_LOCATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);


        TextView tv_versao = (TextView) findViewById(R.id.tv_versao);
        // A null version name is concatenated as the text "null".
        tv_versao.setText("Versão: " + getAppVersionName(getApplicationContext()));

        configurarNotificacoes();

        mLoginView = (EditText) findViewById(R.id.input_login);

        mPasswordView = (EditText) findViewById(R.id.input_senha);
        // The keyboard action triggers a login when its id equals the login field's id or is
        // IME_NULL, which is what the Enter key on a hardware keyboard sends.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == R.id.input_login || id == EditorInfo.IME_NULL) {
                    attemptLogin();

                    return true;
                }
                return false;
            }
        });

        chkLembrar = (CheckBox) findViewById(R.id.chkLembrar);

        Button mLoginButton = (Button) findViewById(R.id.btn_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        verificarPermissoes();
        // Must be built before carregarDadosLogin runs, because the auto-login path calls
        // attemptLogin, which shows this dialog at once.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Validando acesso....");
        progressDialog.setTitle("Atenção");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        // A failure is only logged, so the login screen still opens without Firebase.
        try {
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            Log.e("Login", "Criando Contexto Firebase", e);
        }

        carregarDadosLogin();

    }

    /**
     * Runs once from onCreate and decides between auto-login, forgetting the saved data, and token
     * removal. Only the auto-login path returns early; the other paths reach DeleteTokenTask.
     */
    private void carregarDadosLogin() {

        SharedPreferences shared = getSharedPreferences("DadosLogin", MODE_PRIVATE);

        if (shared != null) {
            mLoginView.setText((shared.getString(getString(R.string.login_stored), null)));
            mPasswordView.setText((shared.getString(getString(R.string.senha_stored), null)));
            // Checked whenever a preferences object is returned, even when no credentials are
            // stored.
            chkLembrar.setChecked(true);

            // A missing value falls back to the five-minute constant. Otherwise the string is
            // parsed as milliseconds, e.g. "600000" becomes 600000L. A non-numeric string throws
            // NumberFormatException out of onCreate.
            if (shared.getString(getString(R.string.tempo_parada_novo_trecho_stored), null) == null) {
                Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS = Constantes.TEMPO_5_MINUTOS_EM_MILISEGUNDOS;
            } else {
                Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS = Long.parseLong(shared.getString(getString(R.string.tempo_parada_novo_trecho_stored), null));
            }


            // A missing directions setting defaults to "WAZE".
            if (shared.getString(getString(R.string.config_menu_superior_directions), null) == null) {
                Constantes.DIRECTIONS = "WAZE";
            } else {
                Constantes.DIRECTIONS = shared.getString(getString(R.string.config_menu_superior_directions), null);
            }
            Log.d("TempoParada", "Valor recuperado =" + String.valueOf(Constantes.TEMPO_PARADA_RESUMO_PERCURSO_EM_MILISEGUNDOS));


            // Auto-login needs both login and password stored, and an intent without SAIR_MANUAL
            // set to true. The return skips DeleteTokenTask, so the token stays registered.
            if ((shared.getString(getString(R.string.login_stored), null) != null && shared.getString(getString(R.string.senha_stored), null) != null) && !getIntent().getBooleanExtra(Constantes.SAIR_MANUAL, false)) {
                attemptLogin();
                return;

            } else if ((shared.getString(getString(R.string.login_stored), null) != null && shared.getString(getString(R.string.senha_stored), null) != null) && getIntent().getBooleanExtra(Constantes.SAIR_MANUAL, false)) {
                SharedPreferences.Editor editor = shared.edit();
                editor.clear();
                editor.commit();

                mLoginView.setText("");
                mPasswordView.setText("");
            }

        }

        // Reached after a manual exit or when no complete pair of credentials is stored.
        new DeleteTokenTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Attempts to sign in with the login and password specified by the login form.
     * If there are form errors (invalid login, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Shown before any check, which is why each return below dismisses it first.
        progressDialog.show();
        // Verificar se está conectado na Internet.
        if (!HTTPFachada.isConectado(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.mensagem_sem_conexao, Toast.LENGTH_LONG).show();
            Log.d("login", "Sem conexao com a internet ");
            progressDialog.dismiss();
            return;
        }

        // A request is already in flight, so this tap is ignored.
        if (mAuthTask != null) {
            progressDialog.dismiss();
            return;
        }

        // Reset errors.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        String login = mLoginView.getText().toString();
        String password = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
            mPasswordView.setError(getString(R.string.error_senha_obrigatorio));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a valid login.
        if (TextUtils.isEmpty(login)) {
            mLoginView.setError(getString(R.string.error_login_obrigatorio));
            focusView = mLoginView;
            cancel = true;
        } else if (!isLoginValid(login)) {
            mLoginView.setError(getString(R.string.error_login_obrigatorio));
            focusView = mLoginView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            progressDialog.dismiss();
            focusView.requestFocus();
        } else {
            // Kick off a background task to perform the user login attempt.
            mAuthTask = new UserLoginTask(login.toUpperCase(), password, this);
            mAuthTask.execute((Void) null);
        }
    }

    /**
     * At least five characters: "abcd" is rejected and "abcde" passes.
     */
    private boolean isLoginValid(String login) {
        return login.length() >= 5;
    }

    /**
     * At least two characters, so a one-character password fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 1;
    }


    /**
     * Posts the credentials off the main thread, turns a successful JSON reply into a ClienteVO,
     * and persists or clears the saved credentials. onPostExecute then either opens the main
     * screen or shows an error on the password field.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        private final String mLogin;
        private final String mPassword;
        private String erro;
        private ClienteVO clienteAutenticado;
        /**
         * The activity, used to open the same "DadosLogin" preferences that carregarDadosLogin
         * reads.
         */
        private Context context;

        UserLoginTask(String login, String password, Context context) {
            mLogin = login;
            mPassword = password;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A form-encoded POST with exactly two fields, login and senha, sent through the
            // client that HTTPFachada provides.
            HttpPost httpPost = new HttpPost(Constantes.ENDERECO_SERVIDOR + "/ValidarLoginSenhaClienteIphone");

            List nameValuePairs = new ArrayList(2);
            nameValuePairs.add(new BasicNameValuePair("login", mLogin));
            nameValuePairs.add(new BasicNameValuePair("senha", mPassword));
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = HTTPFachada.getHttpClient().execute(httpPost);
                JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                // A reply without "success", or with it false, returns false with erro unset.
                // onPostExecute then shows the incorrect-password message.
                if (json.has("success") && json.getBoolean("success")) {
                    clienteAutenticado = new ClienteVO();
                    clienteAutenticado.setEmpresa(new EmpresaVO());
                    // The id is fixed at 1. getString throws JSONException if any of the five keys
                    // is missing, and the generic catch below treats that as a failed login.
                    clienteAutenticado.setId(1);
                    clienteAutenticado.getEmpresa().setNomeFantasia(json.getString("nomeFantasiaEmpresa"));
                    clienteAutenticado.getEmpresa().setTelefoneEmpresa(json.getString("telefoneEmpresa"));
                    clienteAutenticado.getEmpresa().setNumeroWhatsapp(json.getString("numeroWhatsapp"));
                    clienteAutenticado.setCpfCNPJ(json.getString("cpfCNPJ"));
                    clienteAutenticado.setVersao(json.getString("versao"));

                } else {
                    return false;
                }
            } catch (ConnectException ex) {
                erro = getString(R.string.sem_conexao_servidor);
                return false;
            } catch (UnknownHostException ex) {
                erro = getString(R.string.sem_conexao_servidor);
                return false;
            } catch (Exception ex) {
                erro = null;
                ex.printStackTrace();
                return false;
            }
            erro = null;

            CheckBox checkBox = (CheckBox) findViewById(R.id.chkLembrar);

            // The checkbox is read when the request finishes, not when it starts. Unchecked, the
            // clear wipes the whole DadosLogin file, settings included.
            SharedPreferences.Editor editor = context.getSharedPreferences("DadosLogin", MODE_PRIVATE).edit();
            if (checkBox.isChecked()) {
                editor.putString(getString(R.string.login_stored), mLogin);
                editor.putString(getString(R.string.senha_stored), mPassword);
            } else {
                editor.clear();
            }
            // commit writes synchronously, which is acceptable here because this runs on the
            // background thread.
            editor.commit();

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that, after a failure, the user can try again.
            mAuthTask = null;

            if (success) {
                carregarTelaPrincipal();
                finish();
            } else {
                // A non-null erro means the server could not be reached. Otherwise the credentials
                // were refused or the reply could not be used.
                if (erro != null) {
                    mPasswordView.setError(erro);
                } else {
                    mPasswordView.setError(getString(R.string.error_incorrect_password));
                }
                mPasswordView.requestFocus();
            }
            progressDialog.dismiss();
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            mAuthTask = null;
        }

        /**
         * Each value passes through String.valueOf, so a null field reaches MainActivity as the
         * text "null". The CPF/CNPJ is sent in its digits-only form from getCpfCNPJNumeros.
         */
        public void carregarTelaPrincipal() {

            Intent main = new Intent(LoginActivity.this, MainActivity.class);
            main.putExtra(Constantes.DADOS_OFFLINE_CPFCNPJ_CLIENTE, String.valueOf(clienteAutenticado.getCpfCNPJNumeros()));
            main.putExtra(Constantes.DADOS_OFFLINE_VERSAO_PLATAFORMA_CLIENTE, String.valueOf(clienteAutenticado.getVersao()));
            main.putExtra(Constantes.DADOS_OFFLINE_TELEFONE_CENTRAL, String.valueOf(clienteAutenticado.getEmpresa().getTelefoneEmpresa()));
            main.putExtra(Constantes.DADOS_OFFLINE_WHATSAPP_CENTRAL, String.valueOf(clienteAutenticado.getEmpresa().getNumeroWhatsapp()));
            startActivity(main);
            finish();
        }

    }

    /**
     * Notification channels exist only from API 26, so older devices skip this. It runs on every
     * onCreate, and creating a channel whose id already exists does not reset the user's settings
     * for it.
     */
    private void configurarNotificacoes() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    Util.CHANEL_ID_NOTIFICACIONS, "Notificações Rastreamento !", NotificationManager.IMPORTANCE_HIGH); // the user-visible name of the channel.

            // Configure the notification channel.
            mChannel.setDescription("Notificações do rastreamento");
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            notificationManager.createNotificationChannel(mChannel);
        }


    }

    /**
     * Runs only when carregarDadosLogin does not auto-login. It unregisters this device from
     * Firebase messaging, and any exception is logged rather than thrown.
     */
    private class DeleteTokenTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {

                // getToken returns a Task object, so this checks that reference and does not wait
                // for the token value. The token is deleted before
                // MainActivity.desregistrarNoFirebase is called.
                if (FirebaseMessaging.getInstance().getToken() != null) {
                    Log.e("Login", "Desregistrando no FIREBASE");
                    FirebaseMessaging.getInstance().deleteToken();
                    MainActivity.desregistrarNoFirebase();
                }


            } catch (Exception e) {
                Log.e("Login", "Erro ao remover Registro no Firebase", e);
            }


            return null;
        }

    }

    /**
     * Takes a View so it fits a click-handler signature. It opens the forgotten-password screen
     * and closes this one.
     */
    public void carregarTelaLembrarSenha(View v) {

        Intent actDadosCliente = new Intent(this, EsqueciMinhaSenhaActivity.class);
        startActivity(actDadosCliente);
        finish();
    }

}
