/*
 * Runs the module in an embedded Tomcat on a free port, with the stub Central started as a
 * separate JVM on port 8090, and drives both over HTTP. Setup waits for the Central's socket
 * before any test runs, and teardown stops Tomcat and kills that process. Tests get a token from
 * the Central and open index.xhtml with it. They then check for either a 200 with session cookies
 * or a 302 to the Central's block page carrying an encoded message.
 */
package br.jaldeza.bloqueadorAcesso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Implanta o modulo, com seus web.xml, context.xml e conectorAcesso.properties,
 * num Tomcat 9 embutido e o usa junto da Central substituta de stubs/.
 */
public class BloqueadorAcessoTest {

	/**
	 * Tests append the form-encoded message, with spaces as '+' and UTF-8 percent escapes.
	 */
	private static final String BLOQUEIO = "http://localhost:8090/bloqueio?msgBloqueio=";

	private static Process central;
	private static Tomcat tomcat;
	private static String url;

	@BeforeClass
	public static void iniciar() throws Exception {
		// Single-file source launch using the running JVM's own java binary; inheritIO puts the
		// stub's output in the test log.
		central = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CentralDeAutenticacao.java")
				.inheritIO().start();
		tomcat = new Tomcat();
		tomcat.setBaseDir("target/tomcat");
		// Port 0 lets the OS choose a free port, which is read back when building url.
		tomcat.setPort(0);
		Context contexto = tomcat.addWebapp("/bloqueadorAcesso", new File("src/main/webapp").getAbsolutePath());
		WebResourceRoot recursos = new StandardRoot(contexto);
		// Mounts target/classes as /WEB-INF/classes so compiled classes and properties are served
		// without packaging a war.
		recursos.addPreResources(new DirResourceSet(recursos, "/WEB-INF/classes", new File("target/classes")
				.getAbsolutePath(), "/"));
		contexto.setResources(recursos);
		tomcat.start();
		url = "http://localhost:" + tomcat.getConnector().getLocalPort() + "/bloqueadorAcesso/";
		// Polls every 200 ms until the Central accepts connections, rethrowing the last failure on
		// attempt 100.
		for (int tentativa = 0;; tentativa++) {
			try (Socket conexao = new Socket("localhost", 8090)) {
				break;
			} catch (IOException e) {
				if (tentativa == 100) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	@AfterClass
	public static void parar() throws Exception {
		tomcat.stop();
		central.destroy();
	}

	private static HttpURLConnection pedir(String endereco, String sessao) throws IOException {
		HttpURLConnection conexao = (HttpURLConnection) new URL(endereco).openConnection();
		// Redirects are not followed, so tests can assert the 302 and its Location header.
		conexao.setInstanceFollowRedirects(false);
		if (sessao != null) {
			conexao.setRequestProperty("Cookie", "JSESSIONID=" + sessao);
		}
		return conexao;
	}

	private static String ler(HttpURLConnection conexao, String charset) throws IOException {
		try (Scanner leitor = new Scanner(conexao.getInputStream(), charset)) {
			return leitor.nextLine();
		}
	}

	/**
	 * Abre a pagina com um token emitido pela Central e devolve o id da sessao
	 * validada, conferindo o cookie de logout.
	 */
	private static String entrarComToken() throws IOException {
		String token = ler(pedir("http://localhost:8090/token?usuario=ana", null), "UTF-8");
		HttpURLConnection conexao = pedir(url + "index.xhtml?tokenAcesso=" + token, null);
		assertEquals(200, conexao.getResponseCode());
		// The Set-Cookie list is flattened to text, and the regex keeps the JSESSIONID value:
		// "[JSESSIONID=ABC; Path=/...]" yields "ABC".
		String cookies = conexao.getHeaderFields().get("Set-Cookie").toString();
		String sessao = cookies.replaceAll(".*JSESSIONID=([^;]*);.*", "$1");
		assertTrue(cookies, cookies.contains("bloqueadorAcesso-Logout=" + sessao
				+ "; Domain=.universidade.example; Path=/"));
		return sessao;
	}

	@Test
	public void tokenValidoLiberaAPaginaEASessao() throws IOException {
		String sessao = entrarComToken();
		// The second request carries only the cookie and no token, so a 200 shows the session
		// itself was validated.
		assertEquals(200, pedir(url + "index.xhtml", sessao).getResponseCode());
	}

	@Test
	public void tokenRecusadoLevaABloqueioComMensagemDaCentral() throws IOException {
		HttpURLConnection conexao = pedir(url + "index.xhtml?tokenAcesso=desconhecido", null);
		assertEquals(302, conexao.getResponseCode());
		assertEquals(BLOQUEIO + "Token+recusado+pela+Central+de+Autentica%C3%A7%C3%A3o",
				conexao.getHeaderField("Location"));
	}

	@Test
	public void semTokenLevaABloqueio() throws IOException {
		HttpURLConnection conexao = pedir(url + "index.xhtml", null);
		assertEquals(302, conexao.getResponseCode());
		assertEquals(BLOQUEIO + "Acesso+n%C3%A3o+permitido", conexao.getHeaderField("Location"));
	}

	@Test
	public void logoutDesconectaASessao() throws IOException {
		String sessao = entrarComToken();
		assertEquals("/bloqueadorAcesso: Sessão " + sessao + " desconectada com sucesso",
				ler(pedir(url + "logout?idDaSessao=" + sessao, null), "ISO-8859-1"));
		// The same cookie must now be redirected to the block page.
		HttpURLConnection conexao = pedir(url + "index.xhtml", sessao);
		assertEquals(302, conexao.getResponseCode());
		assertEquals(BLOQUEIO + "Acesso+n%C3%A3o+permitido", conexao.getHeaderField("Location"));
	}

	@Test
	public void logoutSemIdPedeOId() throws IOException {
		assertEquals("/bloqueadorAcesso: É preciso informar o id da sessão", ler(pedir(url + "logout", null),
				"ISO-8859-1"));
	}
}
