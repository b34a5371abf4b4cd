/*
 * Ends one of this application's sessions by id. It reads the idDaSessao parameter, asks
 * GerenciadorDeSessoes to invalidate the matching session, and writes a one-line reply prefixed
 * with the context path.
 */
package br.jaldeza.bloqueadorAcesso.servlet.api.logout;

import br.jaldeza.bloqueadorAcesso.servlet.api.session.GerenciadorDeSessoes;

import java.io.IOException;
import java.io.Serializable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Realiza logout de aplicativos conectados pela Central de Autenticacao quando
 * o usuario faz logout na mesma.
 */
public class LogoutDeSessao extends HttpServlet implements Serializable {
	private static final long serialVersionUID = 1L;

	protected void service(HttpServletRequest requisicaoHttp, HttpServletResponse respostaHttp)
			throws ServletException, IOException {
		// Must run before getParameter, or the parameters are already decoded with the container's
		// default encoding.
		requisicaoHttp.setCharacterEncoding("UTF-8");
		respostaHttp.setContentType("text/html; charset=ISO-8859-1");

		String idDaSessao = requisicaoHttp.getParameter("idDaSessao");
		if (idDaSessao != null) {
			// Looks the id up in the static map filled by sessionCreated; an unknown id leaves
			// every session untouched.
			GerenciadorDeSessoes.invalidarSessaoPor(idDaSessao);
			// The id comes straight from the request, so it is escaped before being echoed, e.g.
			// "<b>" becomes "&lt;b&gt;".
			respostaHttp.getWriter().println(
					requisicaoHttp.getServletContext().getContextPath() + ": Sessão " + escaparHtml(idDaSessao)
							+ " desconectada com sucesso");
		} else {
			respostaHttp.getWriter().println(
					requisicaoHttp.getServletContext().getContextPath() + ": É preciso informar o id da sessão");
		}
	}

	/**
	 * Escapa caracteres especiais de HTML para exibir o texto com seguranca.
	 */
	private static String escaparHtml(String texto) {
		// "&" is replaced first so the entities added by the later replacements are not escaped a
		// second time.
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
