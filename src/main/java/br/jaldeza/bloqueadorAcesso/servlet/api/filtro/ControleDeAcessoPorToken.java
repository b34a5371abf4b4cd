package br.jaldeza.bloqueadorAcesso.servlet.api.filtro;

import br.jaldeza.conectorAcesso.Conector;
import br.jaldeza.conectorAcesso.RetornoDaRequisicao;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filtra arquivos xhtml para manter o acesso controlado por token via Central
 * de Autenticacao.
 */
public class ControleDeAcessoPorToken implements Filter, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Disponibiliza um meio para estabelecer conexao com Central de
	 * Autenticacao para realizar a validacao de tokens.
	 */
	private Conector conectorDeAcesso;
	
	/**
	 * Guarda a url para a pagina que deve ser usada para mostrar a tela de
	 * bloqueio de acesso quando o usuario nao usar ticket ou for invalido.
	 */
	private String urlDePaginaDeBloqueio;

	private final String ATRIBUTO_ACESSO_VALIDADO = "isAcessoJaValidado";
	private final String QUERY_MSG_BLOQUEIO = "msgBloqueio";
	private final String QUERY_TOKEN = "tokenAcesso";

	/**
	 * Inicializa os atributos da classe. A entrada dos atributos acontecem pela
	 * leitura de um arquivo .properties. Sendo assim, e necessario prover um
	 * arquivo .properties chamado conectorAcesso com atributos nomeados de
	 * urlValidadorAcesso e urlPaginaBloqueio.
	 * 
	 * @param fc
	 *            Configuracao do filtro.
	 * @throws ServletException
	 */
	public void init(FilterConfig fc) throws ServletException {
		// Both URLs are read once, when the filter starts, so changes to the properties file only
		// apply after the filter is initialised again.
		this.conectorDeAcesso = new Conector(this.getUrlValidadorDeAcesso());
		this.urlDePaginaDeBloqueio = this.getUrlDePaginaDeBloqueio();
	}

	/**
	 * Recebe do arquivo de propriedades a url para conectar com o validador de
	 * acesso.
	 * 
	 * @return URL para conectar com validador de acesso.
	 */
	private String getUrlValidadorDeAcesso() {
		// Loads conectorAcesso.properties on every call. On an IOException the stack trace is
		// printed and an empty string is returned instead of the URL.
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream("/conectorAcesso.properties");
			Properties prop = new Properties();
			prop.load(inputStream);
			inputStream.close();
			return prop.getProperty("urlValidadorAcesso");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Recebe do arquivo de propriedades a url para ir para tela de bloqueio de
	 * acesso.
	 * 
	 * @return URL para acessar para tela de bloqueio de acesso.
	 */
	private String getUrlDePaginaDeBloqueio() {
		// Loads the properties the same way as getUrlValidadorDeAcesso, but returns
		// urlPaginaBloqueio.
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream("/conectorAcesso.properties");
			Properties prop = new Properties();
			prop.load(inputStream);
			inputStream.close();
			return prop.getProperty("urlPaginaBloqueio");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Cria um cookie para permitir efetuar logout de outros aplicativos
	 * conectados a Central de Autenticacao.
	 * 
	 * @param requisicaoHttp
	 *            Recebe a requisicao para pegar o nome da aplicacao e a sessao.
	 * @param respostaHttp
	 *            E necessario para adicionar o cookie na resposta.
	 */
	private void criarCookieParaLogout(HttpServletRequest requisicaoHttp, HttpServletResponse respostaHttp) {
		// The cookie name is the context path with its slashes removed: "/portal" gives
		// "portal-Logout", and the root context gives "-Logout". The value is this application's
		// session id.
		String idApp = requisicaoHttp.getServletContext().getContextPath().replace("/", "") + "-Logout";
		Cookie cookie = new Cookie(idApp, requisicaoHttp.getSession().getId());
		cookie.setDomain(".universidade.example");
		cookie.setPath("/");
		// A negative max age keeps the cookie only until the browser is closed.
		cookie.setMaxAge(-1);
		respostaHttp.addCookie(cookie);
	}

	/**
	 * Interage com a requisicao e resposta. Filtra as telas do tipo xhtml.
	 * Separa as requisicoes de acesso a tela pelo uso do token de acesso da
	 * Central de Autenticacao, apenas validando os tokens de paginas
	 * requisitadas anteriormente ao filtro da requisicao da tela. As demais
	 * paginas sao encaminhadas para o sistema, nao as filtrando.
	 * 
	 * @param request
	 *            Recebe a requisicao do usuario.
	 * @param response
	 *            Sera encaminhada como resposta para o usuario.
	 * @param chain
	 *            Sequencia de filtros que uma requisicao faz ate chegar ao seu
	 *            destino de recurso requisitado.
	 * @throws IOException
	 * @throws ServletException
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
			ServletException {
		HttpServletRequest requisicaoHttp = (HttpServletRequest) request;
		HttpServletResponse respostaHttp = (HttpServletResponse) response;

		/*
		 * Pega o nome do recurso requisitado para a demarcacao apenas nas
		 * paginas xhtml que necessitam de token de acesso.
		 */
		String urlRequisitada = requisicaoHttp.getRequestURI();
		// Only the last path segment is tested: "/app/paginas/inicio.xhtml" yields "inicio.xhtml".
		// Any name containing ".xhtml" is filtered, and every other resource passes untouched.
		String partesUrlRequisitada[] = urlRequisitada.split("/");
		String recursoRequisitado = partesUrlRequisitada[partesUrlRequisitada.length - 1];

		if (recursoRequisitado.contains(".xhtml")) {
			String tokenDeAcesso = requisicaoHttp.getParameter(QUERY_TOKEN);
			boolean isAcessoJaValidado = false;
			// getSession() creates a session when none exists, so every filtered request ends up
			// with one. The flag must be stored as a Boolean, or the cast fails.
			if (requisicaoHttp.getSession().getAttribute(ATRIBUTO_ACESSO_VALIDADO) != null) {
				isAcessoJaValidado = (Boolean) requisicaoHttp.getSession().getAttribute(ATRIBUTO_ACESSO_VALIDADO);
			}
			// A token is validated at most once per session. Once the flag is set, any later token
			// is ignored and the request passes.
			if (tokenDeAcesso != null && !tokenDeAcesso.trim().equals("") && !isAcessoJaValidado) {
				String retornoDaValidacao = this.conectorDeAcesso.validar(tokenDeAcesso);
				RetornoDaRequisicao retorno = new RetornoDaRequisicao(retornoDaValidacao);
				if (retorno.isTokenValido()) {
					// The cookie and the session flag are set before the chain runs, because
					// headers can no longer be added once the response has been committed.
					this.criarCookieParaLogout(requisicaoHttp, respostaHttp);
					requisicaoHttp.getSession().setAttribute(ATRIBUTO_ACESSO_VALIDADO, true);
					chain.doFilter(request, response);
				} else {
					// The message is URL-encoded (spaces become "+") and appended directly, so
					// urlPaginaBloqueio must already end with "?" or "&".
					String mensagemDeBloqueio = URLEncoder.encode(retorno.getConteudoDoRetorno(), "UTF-8");
					respostaHttp
							.sendRedirect(this.urlDePaginaDeBloqueio + QUERY_MSG_BLOQUEIO + "=" + mensagemDeBloqueio);
				}
			} else if (isAcessoJaValidado) {
				chain.doFilter(request, response);
			} else {
				// The request has no token and no validated session, so it is blocked with a fixed
				// message.
				String mensagemDeBloqueio = URLEncoder.encode("Acesso não permitido", "UTF-8");
				respostaHttp.sendRedirect(this.urlDePaginaDeBloqueio + QUERY_MSG_BLOQUEIO + "=" + mensagemDeBloqueio);
			}
		} else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * Executa acoes de desligar o filtro.
	 */
	public void destroy() {

	}

}
