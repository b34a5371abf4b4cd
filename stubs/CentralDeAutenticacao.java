/*
 * Substituto da Central de Autenticacao da universidade: NAO e a Central real,
 * apenas um servidor minimo em localhost para rodar e testar o bloqueadorAcesso.
 * Uso: java stubs/CentralDeAutenticacao.java [porta]   (porta padrao 8090)
 *   /token?usuario=NOME          emite um token para o usuario
 *   /validar?tokenAcesso=TOKEN   responde "true;usuario" ou "false;mensagem"
 *   /bloqueio?msgBloqueio=MSG    mostra a pagina de bloqueio
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CentralDeAutenticacao {

	/**
	 * Tokens emitidos, com o usuario de cada um.
	 */
	private static final Map<String, String> tokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		HttpServer servidor = HttpServer.create(new InetSocketAddress("localhost", porta), 0);
		servidor.createContext("/token", troca -> {
			String token = UUID.randomUUID().toString();
			tokens.put(token, parametro(troca, "usuario"));
			responder(troca, "text/plain", token);
		});
		servidor.createContext("/validar", troca -> {
			String usuario = tokens.get(parametro(troca, "tokenAcesso"));
			responder(troca, "text/plain",
					usuario != null ? "true;" + usuario : "false;Token recusado pela Central de Autenticação");
		});
		servidor.createContext("/bloqueio", troca -> responder(troca, "text/html", "<html><body><h1>Acesso bloqueado</h1><p>"
				+ parametro(troca, "msgBloqueio").replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>"));
		servidor.start();
		System.out.println("Central de Autenticacao (substituta) em http://localhost:" + porta);
	}

	/**
	 * Le um parametro da query, ou "" quando ausente.
	 */
	private static String parametro(HttpExchange troca, String nome) {
		String query = troca.getRequestURI().getRawQuery();
		for (String par : query == null ? new String[0] : query.split("&")) {
			String partes[] = par.split("=", 2);
			if (partes[0].equals(nome) && partes.length > 1) {
				return URLDecoder.decode(partes[1], StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	private static void responder(HttpExchange troca, String tipo, String texto) throws IOException {
		byte[] corpo = texto.getBytes(StandardCharsets.UTF_8);
		troca.getResponseHeaders().set("Content-Type", tipo + "; charset=UTF-8");
		troca.sendResponseHeaders(200, corpo.length);
		try (OutputStream saida = troca.getResponseBody()) {
			saida.write(corpo);
		}
	}
}
