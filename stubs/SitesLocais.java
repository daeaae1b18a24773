/*
 * Stand-in for the web sites the player talks to, which these machines can't reach: the search
 * site, the video pages, the playlist randomizer and the page "parar" navigates to. It serves them
 * on localhost:8089 from a small catalogue of its own. Start: java stubs/SitesLocais.java
 * The program reaches it through -Dlorrirex.pesquisa (search) and -Dhttp.proxyHost/-Dhttp.proxyPort
 * (every http site), as the pom's profile "stubs" sets them.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class SitesLocais {

    /** One track a line: playlist id | video id | title. */
    static final String CATALOGO = """
        PL4o29bINVT4EG_y-k5jGoOu3-Am8Nvi10|pop00000001|Luzes da Cidade (Official Video)
        PL4o29bINVT4EG_y-k5jGoOu3-Am8Nvi10|pop00000002|Verão Sem Fim
        PLw-VjHDlEOgsIgak3vJ7mrcy-OscZ6OAs|rap00000001|Rimas do Asfalto (Vídeo Oficial) ao Vivo no Estúdio
        PLw-VjHDlEOgsIgak3vJ7mrcy-OscZ6OAs|rap00000002|Linha de Frente
        PLrpga-n1MvA-4PrNGdmhteNu4Lkp_09vk|indie000001|Quarto Azul
        PLrpga-n1MvA-4PrNGdmhteNu4Lkp_09vk|indie000002|Ondas Lentas (Lyric Video)
        PL_Q15fKxrBb5d4FzxegXGGkW2eAgtukpi|eletro00001|Pulso Noturno
        PL_Q15fKxrBb5d4FzxegXGGkW2eAgtukpi|eletro00002|Circuito Fechado
        PLuUrokoVSxlcHkpmmpa-RwKgPQMdbSvlb|trap0000001|Neblina
        PLuUrokoVSxlcHkpmmpa-RwKgPQMdbSvlb|trap0000002|Corrente de Prata
        PL3485902CC4FB6C67|rock0000001|Estrada de Ferro
        PL3485902CC4FB6C67|rock0000002|Trovão no Deserto (Official Video)
        PL_Q15fKxrBb7C163SjzBIPYMrGcNzb_-X|mpb00000001|Maré Mansa
        PL_Q15fKxrBb7C163SjzBIPYMrGcNzb_-X|mpb00000002|Varanda do Sol
        PL_Q15fKxrBb5F3Rf2WO6cpHT-nLEE49AX|funk0000001|Baile da Esquina
        PL_Q15fKxrBb5F3Rf2WO6cpHT-nLEE49AX|funk0000002|Passinho Leve
        PL_Q15fKxrBb6fqHivxHRODikCMZG_ovOp|rapbr000001|Quebrada Viva
        PL_Q15fKxrBb6fqHivxHRODikCMZG_ovOp|rapbr000002|Papo Reto
        PLTDluH66q5mpm-Bsq3GlwjMOHITt2bwXE|kpop0000001|Starlight Dance
        PLTDluH66q5mpm-Bsq3GlwjMOHITt2bwXE|kpop0000002|Neon Heart
        PLgmcWG8lo_M8VajilUG3OHN9vJCHmAVEj|kizomba0001|Dança Comigo
        PLgmcWG8lo_M8VajilUG3OHN9vJCHmAVEj|kizomba0002|Noite em Luanda
        PL7mpXZbqDE8iEAzlg0wC2NDqo9y7x8HTs|rapang00001|Kuduro no Sangue
        PL7mpXZbqDE8iEAzlg0wC2NDqo9y7x8HTs|rapang00002|Vozes de Angola
        """;

    static final List<String[]> faixas = new ArrayList<>();
    static final Random sorteio = new Random();

    public static void main(String[] args) throws IOException {
        for (String linha : CATALOGO.strip().split("\n")) {
            faixas.add(linha.split("\\|"));
        }
        HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", 8089), 0);
        // "parar" navigates to http://www.google.com, whose front page is a blank one here.
        servidor.createContext("/", t -> responder(t, t.getRequestURI().getPath().equals("/") ? "" : null));
        servidor.createContext("/search", t -> {
            // A track matches only when every word of q occurs in its title or video address, in
            // catalogue order. An empty q matches every track. A real search engine instead ranks
            // results by relevance.
            List<String> palavras = List.of(parametros(t).getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+"));
            StringBuilder html = new StringBuilder();
            for (String[] f : faixas) {
                String texto = (f[2] + " " + endereço(f)).toLowerCase(Locale.ROOT);
                if (palavras.stream().allMatch(texto::contains)) {
                    html.append("<li><h2>").append(f[2]).append("</h2><cite>").append(endereço(f)).append("</cite></li>");
                }
            }
            responder(t, "<ol>" + html + "</ol>");
        });
        servidor.createContext("/watch", t -> responder(t, pagina(procurar(parametros(t).get("v")))));
        servidor.createContext("/playlist3.php", t -> {
            String playlist = parametros(t).get("pl[]");
            List<String[]> lista = faixas.stream().filter(f -> f[0].equals(playlist)).toList();
            String[] f = lista.isEmpty() ? null : lista.get(sorteio.nextInt(lista.size()));
            responder(t, f == null ? null : "<h1>" + f[2] + "</h1><iframe src=\"" + endereço(f) + "\"></iframe>");
        });
        servidor.start();
        System.out.println("SitesLocais: http://localhost:8089");
    }

    static String endereço(String[] f) {
        return "http://www.youtube.com/watch?v=" + f[1];
    }

    static String[] procurar(String video) {
        return faixas.stream().filter(f -> f[1].equals(video)).findFirst().orElse(null);
    }

    /** A video page: its title in a script, as the player reads it, and on the page. */
    static String pagina(String[] f) {
        return f == null ? null : "<script>var video = {\"title\":\"" + f[2] + "\"};</script><h1>" + f[2] + "</h1>";
    }

    static Map<String, String> parametros(HttpExchange t) {
        Map<String, String> mapa = new HashMap<>();
        String consulta = t.getRequestURI().getRawQuery();
        for (String par : consulta == null ? new String[0] : consulta.split("&")) {
            String[] kv = par.split("=", 2);
            if (kv.length == 2) {
                mapa.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return mapa;
    }

    /** Answers the page in UTF-8, or 404 where there is none (body null). */
    static void responder(HttpExchange t, String corpo) throws IOException {
        byte[] bytes = ("<html><head><meta charset=\"utf-8\"></head><body>" + (corpo == null ? "Não encontrado" : corpo)
                + "</body></html>").getBytes(StandardCharsets.UTF_8);
        t.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        t.sendResponseHeaders(corpo == null ? 404 : 200, bytes.length);
        try (OutputStream saida = t.getResponseBody()) {
            saida.write(bytes);
        }
    }
}
