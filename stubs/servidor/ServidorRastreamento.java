/*
 * Stand-in for the fleet-tracking server (the GPSCorporativo calls the app makes) and for the
 * Nominatim-style reverse geocoder, neither of which can be had here. One JDK-only HTTP server on the
 * loopback address plays both (see the README's stand-in section): every reply is computed from the request
 * and the small data file dados.txt; what commands and expenses change is kept in memory by each
 * instance, so a new instance starts from the file again.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServidorRastreamento {

    private static final String BASE = "/GPSCorporativo";
    private static final String NOMINATIM = "/nominatim/reverse";
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    private static final DateTimeFormatter DATA_HORA_MINUTO = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter HORA_MINUTO = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter COMPACTO = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static final Locale PT_BR = Locale.forLanguageTag("pt-BR");
    private static final double RAIO_GEOCODIFICADOR_METROS = 2000;
    private static final int MINUTOS_OFFLINE = 60;
    private static final int MINUTOS_DESATUALIZADO = 24 * 60;
    private static final int MAXIMO_DIAS_JANELA = 62;
    private static final Pattern COMANDO_SAIDA = Pattern.compile("SPC_OUTPUT([23])_(ACTIVATE|DESACTIVATE)");
    private static final Set<String> COMANDOS = Set.of("/EnviarComandoModulo", "/AlterarAncoragem", "/AlterarAvisoIgnicaoLigada");
    /** Tags de /RastrearVeiculosCliente copiadas como estão dos campos do veículo. */
    private static final List<String> CAMPOS_VEICULO = List.of("id", "condutor", "placa", "ignicao", "codigoModulo",
            "marcaModulo", "marca", "modelo", "tipoVeiculo", "velocidadeAtual", "possuiBloqueio", "isBloqueado",
            "avisarVeiculoLigado", "statusAncoragem", "ultimoOdometro", "ultimaVoltagem", "ultimoHorimetro", "statusSaida1");
    private static final List<String> CAMPOS_OPCIONAIS_VEICULO = List.of("nivelBateriaModulo", "poi", "corVeiculo", "orientacao");

    /** Uma linha do arquivo de dados (ou uma despesa gravada): campo -> valor. */
    static class Registro extends LinkedHashMap<String, String> {
        private static final long serialVersionUID = 1L;

        String s(String campo) { return getOrDefault(campo, ""); }
        int i(String campo) { return Integer.parseInt(s(campo)); }
        double d(String campo) { return Double.parseDouble(s(campo)); }
        boolean b(String campo) { return Boolean.parseBoolean(s(campo)); }
    }

    private interface Acao { Resposta executar(Registro cliente, Map<String, String> p); }

    private record Resposta(int status, String tipo, byte[] corpo, String cookie) { }

    private final HttpServer servidor;
    private final ExecutorService executor;
    private final Map<String, List<Registro>> dados;            // por tipo: cliente, veiculo, ponto, aviso...
    private final List<Registro> despesas = new ArrayList<>();
    private final Map<String, Registro> sessoes = new HashMap<>();  // JSESSIONID -> cliente
    private final Map<String, Acao> acoesComSessao = Map.of(
            "/RastrearVeiculosCliente", this::listarVeiculos,
            "/ListarUltimosAvisosVeiculos", this::listarUltimosAvisos,
            "/EnviarComandoModulo", this::enviarComando,
            "/AlterarAncoragem", this::alterarAncoragem,
            "/AlterarAvisoIgnicaoLigada", this::alterarAvisoIgnicao,
            "/RastrearVeiculosClientePorData", this::rastrearPorData,
            "/ListarAvisosVeiculoClientePorData", this::listarAvisosPorData,
            "/DespesasVeiculosRest", this::despesas,
            "/rest/TanqueCombustivel/Listar", this::listarTanques);

    private ServidorRastreamento(String arquivoDados, int porta) throws IOException {
        dados = lerDados(Path.of(arquivoDados));
        for (Registro d : todos("despesa")) {
            Registro veiculo = todos("veiculo").stream().filter(v -> v.s("id").equals(d.s("veiculo"))).findFirst().orElseThrow();
            LocalDateTime quando = LocalDate.now().plusDays(d.i("dia")).atTime(LocalTime.parse(d.s("hora")));
            despesas.add(novaDespesa(veiculo, d.s("tipo"), d.s("nome"), quando, new BigDecimal(d.s("valor")), new BigDecimal(d.s("quantidade"))));
        }
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        executor = Executors.newFixedThreadPool(8, tarefa -> {
            Thread t = new Thread(tarefa, "servidor-rastreamento");
            t.setDaemon(true);
            return t;
        });
        servidor.setExecutor(executor);
        servidor.createContext("/", this::tratar);
        servidor.start();
    }

    public static ServidorRastreamento iniciar(String arquivoDados, int porta) throws IOException {
        return new ServidorRastreamento(arquivoDados, porta);
    }

    public String getEnderecoServidor() {
        return raiz() + BASE;
    }

    public String getEnderecoNominatim() {
        return raiz() + NOMINATIM + "?format=json";
    }

    public void parar() {
        servidor.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ServidorRastreamento s = iniciar(System.getProperty("servidor.dados", "stubs/servidor/dados.txt"),
                Integer.getInteger("servidor.porta", 0));
        System.out.println("ENDERECO_SERVIDOR=" + s.getEnderecoServidor());
        System.out.println("ENDERECO_SERVIDOR_NOMINATIM=" + s.getEnderecoNominatim());
    }

    private String raiz() {
        InetAddress endereco = servidor.getAddress().getAddress();
        String host = endereco.getHostAddress();
        return "http://" + (endereco instanceof Inet6Address ? "[" + host + "]" : host) + ":" + servidor.getAddress().getPort();
    }

    // ------------------------------------------------------------------ HTTP

    private void tratar(HttpExchange troca) throws IOException {
        Resposta resposta;
        try {
            Map<String, String> p = parametros(troca);
            synchronized (this) {
                resposta = responder(troca.getRequestURI().getPath(), p, sessao(troca));
            }
        } catch (IllegalArgumentException e) {
            resposta = new Resposta(400, "text/plain; charset=UTF-8", ("Requisição inválida: " + e.getMessage()).getBytes(UTF8), null);
        } catch (RuntimeException e) {
            resposta = new Resposta(500, "text/plain; charset=UTF-8", ("Erro interno: " + e).getBytes(UTF8), null);
        }
        if (resposta.cookie() != null) {
            troca.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + resposta.cookie() + "; Path=/; HttpOnly");
        }
        troca.getResponseHeaders().set("Content-Type", resposta.tipo());
        troca.sendResponseHeaders(resposta.status(), resposta.corpo().length == 0 ? -1 : resposta.corpo().length);
        try (OutputStream saida = troca.getResponseBody()) {
            saida.write(resposta.corpo());
        }
    }

    private Resposta responder(String caminho, Map<String, String> p, Registro cliente) {
        if (caminho.equals(NOMINATIM)) return geocodificar(p);
        if (caminho.equals(BASE + "/ValidarLoginSenhaClienteIphone")) return login(p);
        if (caminho.equals(BASE + "/LembrarSenha")) return lembrarSenha(p);
        String acao = caminho.startsWith(BASE + "/") ? caminho.substring(BASE.length()) : "";
        if (!acoesComSessao.containsKey(acao)) {
            return new Resposta(404, "text/plain; charset=UTF-8", ("Não encontrado: " + caminho).getBytes(UTF8), null);
        }
        if (cliente == null) {
            // As listas XML respondem só <codigo> (o app volta ao login); os comandos também dizem por quê.
            Resposta r = xml("erro", tag("codigo", "401")
                    + (COMANDOS.contains(acao) ? tag("mensagem", "Sessão expirada. Entre novamente no aplicativo.") : ""), UTF8);
            return new Resposta(401, r.tipo(), r.corpo(), null);
        }
        return acoesComSessao.get(acao).executar(cliente, p);
    }

    private Registro sessao(HttpExchange troca) {
        for (String cabecalho : troca.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cabecalho.split(";")) {
                String[] par = cookie.trim().split("=", 2);
                if (par.length == 2 && par[0].equals("JSESSIONID") && sessoes.containsKey(par[1])) return sessoes.get(par[1]);
            }
        }
        return null;
    }

    /** Parâmetros da query e do corpo (application/x-www-form-urlencoded). */
    private static Map<String, String> parametros(HttpExchange troca) throws IOException {
        Charset charset = null;
        Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(String.valueOf(troca.getRequestHeaders().getFirst("Content-Type")));
        if (m.find()) charset = Charset.forName(m.group(1));
        Map<String, String> p = new HashMap<>();
        lerFormulario(troca.getRequestURI().getRawQuery(), charset, p);
        lerFormulario(new String(troca.getRequestBody().readAllBytes(), LATIN1), charset, p);
        return p;
    }

    private static void lerFormulario(String texto, Charset charset, Map<String, String> p) {
        if (texto == null) return;
        for (String par : texto.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');   // sem "=": valor nulo no app (ex.: senhaContato dos atuadores)
            p.put(decodificar(igual < 0 ? par : par.substring(0, igual), charset), igual < 0 ? "" : decodificar(par.substring(igual + 1), charset));
        }
    }

    /**
     * Desfaz o %XX e o +. Sem charset declarado: UTF-8 quando os bytes o formam, senão ISO-8859-1,
     * que é o que o UrlEncodedFormEntity do app usa sem dizer.
     */
    private static String decodificar(String texto, Charset charset) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < texto.length(); i++) {
            char c = texto.charAt(i);
            if (c == '%' && i + 2 < texto.length()) {
                bytes.write(Integer.parseInt(texto.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c == '+' ? ' ' : c);
            }
        }
        if (charset != null) return bytes.toString(charset);
        try {
            return UTF8.newDecoder().decode(ByteBuffer.wrap(bytes.toByteArray())).toString();
        } catch (CharacterCodingException e) {
            return bytes.toString(LATIN1);
        }
    }

    // ------------------------------------------------------------------ login

    private Resposta login(Map<String, String> p) {
        Registro c = clientePorLogin(p.get("login"));
        if (c == null || !c.s("senha").equals(p.get("senha"))) return json(objeto("success", false), UTF8);
        String sessao = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessoes.put(sessao, c);
        Resposta r = json(objeto("success", true, "nomeFantasiaEmpresa", c.s("nomeFantasiaEmpresa"),
                "telefoneEmpresa", c.s("telefoneEmpresa"), "numeroWhatsapp", c.s("numeroWhatsapp"),
                "cpfCNPJ", c.s("cpfCNPJ"), "versao", c.s("versao")), UTF8);
        return new Resposta(r.status(), r.tipo(), r.corpo(), sessao);
    }

    private Resposta lembrarSenha(Map<String, String> p) {
        Registro c = clientePorLogin(p.get("login"));
        if (c == null || !c.s("email").equalsIgnoreCase(p.getOrDefault("email", "").trim())) {
            return mensagem("Login e e-mail não conferem. Verifique os dados informados.");
        }
        return mensagem("Sua senha foi enviada para o e-mail " + c.s("email") + ".");
    }

    // ------------------------------------------------------------------ veículos e comandos

    private Resposta listarVeiculos(Registro cliente, Map<String, String> p) {
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        StringBuilder sb = new StringBuilder();
        for (Registro v : todos("veiculo")) {
            if (!v.s("cliente").equals(cliente.s("id"))) continue;
            int semComunicar = v.i("atualizadoHaMin");
            boolean temPosicao = v.containsKey("latitude");
            sb.append("<veiculo>");
            CAMPOS_VEICULO.forEach(campo -> sb.append(tag(campo, v.s(campo))));
            sb.append(tag("latitude", v.getOrDefault("latitude", "null")))
                    .append(tag("longitude", v.getOrDefault("longitude", "null")))
                    .append(tag("dataUltimaAtualizacao", agora.minusMinutes(semComunicar).format(DATA_HORA)))
                    .append(tag("tempoSemGPRS", duracao(semComunicar)))
                    .append(tag("tempoParado", v.containsKey("paradoHaMin") ? duracao(v.i("paradoHaMin")) : "-"))
                    .append(tag("isDesatualizado", String.valueOf(semComunicar > MINUTOS_DESATUALIZADO)))
                    .append(tag("statusGPRS", semComunicar > MINUTOS_OFFLINE ? "OFF" : "ON"))
                    .append(tag("labelVeiculo", v.getOrDefault("labelVeiculo", v.s("marca") + " " + v.s("modelo"))))
                    .append(tag("enderecoAtual", temPosicao ? endereco(v.d("latitude"), v.d("longitude")) : ""));
            for (String saida : List.of("2", "3")) {
                sb.append(tag("possuiSaida" + saida, String.valueOf(v.containsKey("statusSaida" + saida))))
                        .append(tag("statusSaida" + saida, String.valueOf(v.b("statusSaida" + saida))));
            }
            CAMPOS_OPCIONAIS_VEICULO.stream().filter(v::containsKey).forEach(campo -> sb.append(tag(campo, v.s(campo))));
            sb.append("</veiculo>");
        }
        return xml("veiculos", sb.toString(), UTF8);
    }

    private Resposta enviarComando(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.get("idVeiculo"));
        if (v == null) return mensagem("Veículo não encontrado.");
        String comando = p.getOrDefault("comando", "");
        if (comando.equals("BLOQUEAR") || comando.equals("DESBLOQUEAR")) {
            if (!v.b("possuiBloqueio")) return mensagem("O veículo " + v.s("placa") + " não possui bloqueio.");
            if (!cliente.s("senhaContato").equals(p.get("senhaContato"))) return mensagem("Senha de contato inválida. Comando não enviado.");
            boolean bloquear = comando.equals("BLOQUEAR");
            v.put("isBloqueado", String.valueOf(bloquear));
            return mensagem("Comando de " + (bloquear ? "bloqueio" : "desbloqueio") + " enviado ao veículo " + v.s("placa") + ".");
        }
        Matcher saida = COMANDO_SAIDA.matcher(comando);
        if (!saida.matches()) return mensagem("Comando desconhecido: " + comando + ".");
        String campo = "statusSaida" + saida.group(1);
        if (!v.containsKey(campo)) return mensagem("O veículo " + v.s("placa") + " não possui a saída " + saida.group(1) + ".");
        // Nos módulos MaxtrackMTC as saídas são invertidas: ACTIVATE desliga e DESACTIVATE liga.
        boolean ligar = saida.group(2).equals("ACTIVATE") != v.s("marcaModulo").equals("MaxtrackMTC");
        v.put(campo, String.valueOf(ligar));
        int atuador = Integer.parseInt(saida.group(1)) - 1;   // saída 2 = atuador 1, saída 3 = atuador 2
        return mensagem("Comando enviado ao veículo " + v.s("placa") + ": atuador " + atuador + (ligar ? " acionado." : " desacionado."));
    }

    private Resposta alterarAncoragem(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.get("idVeiculo"));
        if (v == null) return mensagem("Veículo não encontrado.");
        boolean ligar = !v.s("statusAncoragem").equals("LIGADO");
        v.put("statusAncoragem", ligar ? "LIGADO" : "DESLIGADO");
        return mensagem("Ancoragem " + (ligar ? "ligada" : "desligada") + " para o veículo " + v.s("placa") + ".");
    }

    private Resposta alterarAvisoIgnicao(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.get("idVeiculo"));
        if (v == null) return mensagem("Veículo não encontrado.");
        boolean ligar = !v.b("avisarVeiculoLigado");
        v.put("avisarVeiculoLigado", String.valueOf(ligar));
        return mensagem("Alerta de ignição ligada " + (ligar ? "ativado" : "desativado") + " para o veículo " + v.s("placa") + ".");
    }

    // ------------------------------------------------------------------ avisos

    private Resposta listarUltimosAvisos(Registro cliente, Map<String, String> p) {
        LocalDateTime agora = LocalDateTime.now().withNano(0);
        List<Registro> avisos = new ArrayList<>(todos("aviso").stream()
                .filter(a -> veiculoDo(cliente, a.s("veiculo")) != null).toList());
        avisos.sort(Comparator.comparing((Registro a) -> ultimaOcorrencia(a, agora)).reversed());
        StringBuilder sb = new StringBuilder();
        for (Registro a : avisos) {
            Registro v = veiculoDo(cliente, a.s("veiculo"));
            sb.append("<aviso>").append(tag("id", a.s("id"))).append(tag("condutor", v.s("condutor")))
                    .append(tag("tipo", a.s("tipo"))).append(tag("tipoDescricao", a.s("tipoDescricao")))
                    .append(tag("dataHora", ultimaOcorrencia(a, agora).format(DATA_HORA))).append(tag("descricao", a.s("descricao")))
                    .append(tag("marca", v.s("marca"))).append(tag("modelo", v.s("modelo"))).append(tag("placaVeiculo", v.s("placa")))
                    .append("</aviso>");
        }
        return xml("avisos", sb.toString(), LATIN1);
    }

    /** A hora do aviso hoje, ou ontem se ainda não chegou. */
    private static LocalDateTime ultimaOcorrencia(Registro aviso, LocalDateTime agora) {
        LocalDateTime hoje = agora.toLocalDate().atTime(LocalTime.parse(aviso.s("hora")));
        return hoje.isAfter(agora) ? hoje.minusDays(1) : hoje;
    }

    private Resposta listarAvisosPorData(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.get("idVeiculo"));
        LocalDateTime[] janela = janela(p.get("dataHoraInicio"), p.get("dataHoraFim"));
        List<Object> lista = new ArrayList<>();
        if (v != null && janela != null) {
            for (Map.Entry<LocalDateTime, Registro> e : naJanela(doVeiculo("aviso", v), janela)) {
                Registro a = e.getValue();
                lista.add(objeto("tipo", a.s("tipo"), "descricao", a.s("descricao"), "latitude", a.d("latitude"),
                        "longitude", a.d("longitude"), "tipoDescricao", a.s("tipoDescricao"), "condutor", v.s("condutor"),
                        "dataHora", e.getKey().format(DATA_HORA)));
            }
        }
        return json(objeto("lista", lista), LATIN1);
    }

    // ------------------------------------------------------------------ percurso

    private Resposta rastrearPorData(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.get("idVeiculo"));
        LocalDateTime[] janela = janela(p.get("dataRecebimentoInicio"), p.get("dataRecebimentoFim"));
        List<Map.Entry<LocalDateTime, Registro>> pontos = v == null || janela == null ? List.of() : naJanela(doVeiculo("ponto", v), janela);
        StringBuilder sb = new StringBuilder();   // sem espaços entre elementos: o app lê o resumo no último nó
        long distanciaTotal = 0, segundosLigado = 0, somaVelocidades = 0;
        int velocidadeMaxima = 0, pontosEmMovimento = 0;
        LocalDateTime inicioParada = null;
        for (int i = 0; i < pontos.size(); i++) {
            LocalDateTime quando = pontos.get(i).getKey();
            Registro r = pontos.get(i).getValue();
            long distancia = 0;
            if (i > 0) {
                Registro anterior = pontos.get(i - 1).getValue();
                distancia = Math.round(distancia(anterior.d("latitude"), anterior.d("longitude"), r.d("latitude"), r.d("longitude")));
                if (anterior.s("ignicao").equals("LIGADO")) segundosLigado += Duration.between(pontos.get(i - 1).getKey(), quando).toSeconds();
            }
            distanciaTotal += distancia;
            int velocidade = r.i("velocidade");
            if (velocidade > 0) {
                inicioParada = null;
                velocidadeMaxima = Math.max(velocidadeMaxima, velocidade);
                somaVelocidades += velocidade;
                pontosEmMovimento++;
            } else if (inicioParada == null) {
                inicioParada = quando;
            }
            long paradoMs = inicioParada == null ? 0 : Duration.between(inicioParada, quando).toMillis();
            sb.append("<rastreamento").append(atributo("indice", i + 1)).append(atributo("ignicao", r.s("ignicao")))
                    .append(atributo("latitude", r.s("latitude"))).append(atributo("longitude", r.s("longitude")))
                    .append(atributo("tempoParado", inicioParada == null ? "-" : paradoMs / 60000 + " min"))
                    .append(atributo("velocidadeAtual", velocidade)).append(atributo("dataHoraGPS", quando.format(DATA_HORA)))
                    .append(atributo("condutor", v.s("condutor"))).append(atributo("memoria", r.b("memoria")))
                    .append(atributo("dataRecebimento", quando.format(HORA_MINUTO))).append(atributo("distanciaPontoAnterior", distancia))
                    .append(atributo("descricaoPoI", r.s("poi"))).append(atributo("tempoParadoEmMilisegundos", paradoMs))
                    .append(atributo("dataGPS", quando.format(DATA)));
            if (i < pontos.size() - 1) {
                sb.append("/>");
                continue;
            }
            double litros = distanciaTotal / 1000.0 / Double.parseDouble(v.getOrDefault("kmPorLitro", "10"));
            sb.append(">").append(tag("distanciaPercorrida", String.format(PT_BR, "%.1f Km", distanciaTotal / 1000.0)))
                    .append(tag("velocidadeMedia", (pontosEmMovimento == 0 ? 0 : Math.round((double) somaVelocidades / pontosEmMovimento)) + " Km/h"))
                    .append(tag("velocidadeMaxima", velocidadeMaxima + " Km/h"))
                    .append(tag("consumo", String.format(PT_BR, "%.1f L", litros)))
                    .append(tag("horimetroCalculado", duracao(segundosLigado / 60)))
                    .append("</rastreamento>");
        }
        return xml("rastreamentos", sb.toString(), UTF8);
    }

    /** Início e fim (yyyyMMddHHmmss), ou null quando não se entendem. */
    private static LocalDateTime[] janela(String inicio, String fim) {
        try {
            return new LocalDateTime[] {LocalDateTime.parse(inicio, COMPACTO), LocalDateTime.parse(fim, COMPACTO)};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Registros guardados pela hora do dia, em cada dia da janela, com a data-hora em que caem nela. */
    private static List<Map.Entry<LocalDateTime, Registro>> naJanela(List<Registro> registros, LocalDateTime[] janela) {
        List<Map.Entry<LocalDateTime, Registro>> resultado = new ArrayList<>();
        LocalDate primeiroDia = janela[0].toLocalDate();
        for (LocalDate dia = primeiroDia; !dia.isAfter(janela[1].toLocalDate()) && dia.isBefore(primeiroDia.plusDays(MAXIMO_DIAS_JANELA)); dia = dia.plusDays(1)) {
            for (Registro r : registros) {
                LocalDateTime quando = dia.atTime(LocalTime.parse(r.s("hora")));
                if (!quando.isBefore(janela[0]) && !quando.isAfter(janela[1])) resultado.add(Map.entry(quando, r));
            }
        }
        resultado.sort(Map.Entry.comparingByKey());
        return resultado;
    }

    // ------------------------------------------------------------------ despesas e tanques

    private Resposta despesas(Registro cliente, Map<String, String> p) {
        String metodo = p.getOrDefault("method", "");
        if (metodo.equals("Insert")) return inserirDespesa(cliente, p);
        if (metodo.equals("FindAll")) return listarDespesas(cliente, p);
        return erro("Método desconhecido: " + metodo);
    }

    private Resposta inserirDespesa(Registro cliente, Map<String, String> p) {
        Registro v = veiculoDo(cliente, p.getOrDefault("idVeiculo", p.get("veiculo.id")));
        if (v == null) return erro("Veículo não encontrado.");
        String tipo = p.getOrDefault("tipo", "").trim();
        String nome = p.getOrDefault("nome", "").trim();
        if (tipo.isEmpty() || nome.isEmpty()) return erro("Informe o tipo e o nome da despesa.");
        BigDecimal quantidade = numeroPositivo(p.get("quantidade"));
        if (quantidade == null) return erro("Quantidade inválida: " + p.get("quantidade"));
        BigDecimal valor = numeroPositivo(p.get("valor"));
        if (valor == null) return erro("Valor inválido: " + p.get("valor"));
        LocalDateTime quando;
        try {   // data: meia-noite do dia em milissegundos (fuso do aparelho, o mesmo daqui); hora: HH:mm
            quando = Instant.ofEpochMilli(Long.parseLong(p.get("data"))).atZone(ZoneId.systemDefault()).toLocalDate()
                    .atTime(LocalTime.parse(p.get("hora")));
        } catch (RuntimeException e) {
            return erro("Data ou hora inválida.");
        }
        String tanque = p.get("idTanqueCombustivel");
        if (tanque != null && todos("tanque").stream().noneMatch(t -> t.s("id").equals(tanque) && t.s("cliente").equals(cliente.s("id")))) {
            return erro("Tanque de combustível não encontrado.");
        }
        Registro despesa = novaDespesa(v, tipo, nome, quando, valor, quantidade);
        despesas.add(despesa);
        return json(objeto("identificadoViagem", despesa.s("identificadoViagem")), UTF8);
    }

    private Registro novaDespesa(Registro v, String tipo, String nome, LocalDateTime quando, BigDecimal valor, BigDecimal quantidade) {
        Registro d = new Registro();
        d.put("cliente", v.s("cliente"));
        d.put("placa", v.s("placa"));
        d.put("tipo", tipo);
        d.put("nome", nome);
        d.put("dataHora", quando.toString());
        d.put("valor", valor.stripTrailingZeros().toPlainString());
        d.put("quantidade", quantidade.stripTrailingZeros().toPlainString());
        d.put("identificadoViagem", doVeiculo("viagem", v).stream()
                .filter(viagem -> !quando.isBefore(momento(viagem.s("inicio"))) && !quando.isAfter(momento(viagem.s("fim"))))
                .map(viagem -> viagem.s("nome")).findFirst().orElse(""));
        return d;
    }

    /** "dias a partir de hoje" e hora, ex.: "-1 06:00" = ontem às 06:00. */
    private static LocalDateTime momento(String diasEHora) {
        String[] partes = diasEHora.trim().split("\\s+");
        return LocalDate.now().plusDays(Integer.parseInt(partes[0])).atTime(LocalTime.parse(partes[1]));
    }

    private Resposta listarDespesas(Registro cliente, Map<String, String> p) {
        long inicio, fim;
        try {
            inicio = Long.parseLong(p.get("dataInicio"));
            fim = Long.parseLong(p.get("dataFim"));
        } catch (RuntimeException e) {
            return erro("Período inválido.");
        }
        Comparator<Registro> porData = Comparator.comparing(d -> LocalDateTime.parse(d.s("dataHora")));
        List<Object> lista = despesas.stream()
                .filter(d -> d.s("cliente").equals(cliente.s("id")))
                .filter(d -> {
                    long ms = LocalDateTime.parse(d.s("dataHora")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    return ms >= inicio && ms <= fim;
                })
                .sorted("asc".equalsIgnoreCase(p.get("orderDirection")) ? porData : porData.reversed())
                .map(d -> (Object) objeto("placa", d.s("placa"), "tipo", d.s("tipo"), "nome", d.s("nome"),
                        "dataHoraFormatada", LocalDateTime.parse(d.s("dataHora")).format(DATA_HORA_MINUTO),
                        "valor", d.s("valor"), "quantidade", d.s("quantidade"), "identificadoViagem", d.s("identificadoViagem")))
                .toList();
        return json(lista, UTF8);
    }

    private Resposta listarTanques(Registro cliente, Map<String, String> p) {
        List<Object> itens = todos("tanque").stream().filter(t -> t.s("cliente").equals(cliente.s("id")))
                .map(t -> (Object) objeto("id", t.i("id"), "numero", t.s("numero"), "tipoCombustivel", objeto("nome", t.s("combustivel"))))
                .toList();
        // Um tanque só: item é o objeto; senão, uma lista (o app trata os dois casos)
        return json(objeto("Resultado", objeto("quantidade", itens.size(), "lista", objeto("item", itens.size() == 1 ? itens.get(0) : itens))), UTF8);
    }

    private static BigDecimal numeroPositivo(String texto) {
        try {
            BigDecimal numero = new BigDecimal(texto.trim().replace(',', '.'));
            return numero.signum() > 0 ? numero : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ geocodificador reverso

    private Resposta geocodificar(Map<String, String> p) {
        Registro lugar = null;
        try {
            lugar = lugarProximo(Double.parseDouble(p.get("lat")), Double.parseDouble(p.get("lon")));
        } catch (RuntimeException e) {
            // sem lat/lon legíveis: nenhum lugar
        }
        if (lugar == null) return json(objeto("error", "Unable to geocode"), UTF8);
        // The reply holds nothing but an address object with road, suburb, city, state and
        // postcode, taken from the nearest lugar record of the data file. Nominatim's reply also
        // carries fields such as display_name, lat and lon, and its address object includes the
        // country.
        return json(objeto("address", objeto("road", lugar.s("road"), "suburb", lugar.s("suburb"), "city", lugar.s("city"),
                "state", lugar.s("state"), "postcode", lugar.s("postcode"))), UTF8);
    }

    private Registro lugarProximo(double latitude, double longitude) {
        Registro maisProximo = null;
        double menor = RAIO_GEOCODIFICADOR_METROS;
        for (Registro lugar : todos("lugar")) {
            double d = distancia(latitude, longitude, lugar.d("latitude"), lugar.d("longitude"));
            if (d <= menor) {
                menor = d;
                maisProximo = lugar;
            }
        }
        return maisProximo;
    }

    private String endereco(double latitude, double longitude) {
        Registro l = lugarProximo(latitude, longitude);
        return l == null ? "Endereço não encontrado" : String.join(", ", l.s("road"), l.s("suburb"), l.s("city"), l.s("state"));
    }

    /** Metros entre dois pontos (haversine). */
    private static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ------------------------------------------------------------------ dados

    private static Map<String, List<Registro>> lerDados(Path arquivo) throws IOException {
        Map<String, List<Registro>> dados = new HashMap<>();
        for (String linha : Files.readAllLines(arquivo, UTF8)) {
            linha = linha.trim();
            if (linha.isEmpty() || linha.startsWith("#")) continue;
            String[] partes = linha.split("\\|");
            Registro r = new Registro();
            for (int i = 1; i < partes.length; i++) {
                int igual = partes[i].indexOf('=');
                if (igual < 0) throw new IOException("Campo sem '=' em " + arquivo + ": " + linha);
                r.put(partes[i].substring(0, igual).trim(), partes[i].substring(igual + 1).trim());
            }
            dados.computeIfAbsent(partes[0].trim(), tipo -> new ArrayList<>()).add(r);
        }
        return dados;
    }

    private List<Registro> todos(String tipo) {
        return dados.getOrDefault(tipo, List.of());
    }

    private List<Registro> doVeiculo(String tipo, Registro veiculo) {
        return todos(tipo).stream().filter(r -> r.s("veiculo").equals(veiculo.s("id"))).toList();
    }

    private Registro clientePorLogin(String login) {
        String procurado = login == null ? "" : login.trim();
        return todos("cliente").stream().filter(c -> c.s("login").equalsIgnoreCase(procurado)).findFirst().orElse(null);
    }

    private Registro veiculoDo(Registro cliente, String id) {
        String procurado = id == null ? "" : id.trim();
        return todos("veiculo").stream().filter(v -> v.s("id").equals(procurado) && v.s("cliente").equals(cliente.s("id")))
                .findFirst().orElse(null);
    }

    // ------------------------------------------------------------------ texto, XML e JSON

    /** "N min", "H h M min" ou "D dias H h". */
    private static String duracao(long minutos) {
        if (minutos < 60) return minutos + " min";
        if (minutos < 24 * 60) return minutos / 60 + " h " + minutos % 60 + " min";
        long dias = minutos / (24 * 60);
        return dias + (dias == 1 ? " dia " : " dias ") + minutos % (24 * 60) / 60 + " h";
    }

    private static Resposta mensagem(String texto) {
        return xml("resposta", tag("mensagem", texto), UTF8);
    }

    private static Resposta erro(String texto) {
        return json(objeto("error", texto), UTF8);
    }

    private static Resposta xml(String raiz, String conteudo, Charset charset) {
        String texto = "<?xml version=\"1.0\" encoding=\"" + charset.name() + "\"?><" + raiz + ">" + conteudo + "</" + raiz + ">";
        return new Resposta(200, "text/xml; charset=" + charset.name(), texto.getBytes(charset), null);
    }

    private static Resposta json(Object valor, Charset charset) {
        return new Resposta(200, "application/json; charset=" + charset.name(), paraJson(valor).getBytes(charset), null);
    }

    private static String tag(String nome, String valor) {
        return "<" + nome + ">" + escaparXml(valor) + "</" + nome + ">";
    }

    private static String atributo(String nome, Object valor) {
        return " " + nome + "=\"" + escaparXml(String.valueOf(valor)) + "\"";
    }

    /** Escapa o XML; o que não cabe no ISO-8859-1 vai como referência numérica. */
    private static String escaparXml(String texto) {
        StringBuilder sb = new StringBuilder();
        texto.codePoints().forEach(c -> {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&apos;");
                default -> {
                    if (c > 0xFF) sb.append("&#").append(c).append(';');
                    else sb.appendCodePoint(c);
                }
            }
        });
        return sb.toString();
    }

    /** Mapa ordenado a partir de pares campo, valor. */
    private static Map<String, Object> objeto(Object... camposEValores) {
        Map<String, Object> mapa = new LinkedHashMap<>();
        for (int i = 0; i < camposEValores.length; i += 2) mapa.put((String) camposEValores[i], camposEValores[i + 1]);
        return mapa;
    }

    /** Mapas, listas, textos, números e booleanos; o que não cabe no ISO-8859-1 vai como \\uXXXX. */
    private static String paraJson(Object valor) {
        if (valor instanceof Map<?, ?> mapa) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mapa.forEach((campo, v) -> j.add(paraJson(String.valueOf(campo)) + ":" + paraJson(v)));
            return j.toString();
        }
        if (valor instanceof Collection<?> lista) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            lista.forEach(v -> j.add(paraJson(v)));
            return j.toString();
        }
        if (valor instanceof String texto) {
            StringBuilder sb = new StringBuilder("\"");
            texto.chars().forEach(c -> {
                if (c == '"' || c == '\\') sb.append('\\').append((char) c);
                else if (c < 0x20 || c > 0xFF) sb.append(String.format("\\u%04x", c));
                else sb.append((char) c);
            });
            return sb.append('"').toString();
        }
        return String.valueOf(valor);
    }
}
