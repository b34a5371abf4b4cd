package br.jaldeza.conectorAcesso;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Estabelece conexao com a Central de Autenticacao para validar tokens de
 * acesso.
 */
public class Conector {

	/**
	 * Url do validador de acesso da Central, a qual o token e concatenado.
	 */
	private String urlValidadorAcesso;

	public Conector(String urlValidadorAcesso) {
		this.urlValidadorAcesso = urlValidadorAcesso;
	}

	/**
	 * Envia o token para a Central de Autenticacao.
	 * 
	 * @param token
	 *            Token de acesso recebido pelo usuario.
	 * @return Resposta da Central em texto, lida por RetornoDaRequisicao.
	 * @throws IOException
	 */
	public String validar(String token) throws IOException {
		// The token is percent-encoded in UTF-8 so characters such as & or space cannot break the
		// query, and the configured url must end where the token value begins.
		URL url = new URL(this.urlValidadorAcesso + URLEncoder.encode(token, "UTF-8"));
		try (BufferedReader leitor = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
			// Only the first line of the answer is read, and any later lines are ignored.
			return leitor.readLine();
		}
	}
}
