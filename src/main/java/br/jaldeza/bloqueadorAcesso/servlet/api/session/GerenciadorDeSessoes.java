package br.jaldeza.bloqueadorAcesso.servlet.api.session;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

/**
 * Guarda todas as sessoes abertas para o apicativo executado. Usado para a
 * desconexão da sessao.
 */
public class GerenciadorDeSessoes implements HttpSessionListener, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Estoca todas as sessões abertas pela aplicacao.
	 */
	private static Map<String, HttpSession> sessoes = new ConcurrentHashMap<String, HttpSession>();

	/**
	 * Guarda toda sessao iniciada na aplicacao.
	 * 
	 * @param event Recebe a sessao que foi iniciada.
	 */
	public void sessionCreated(HttpSessionEvent event) {
		// The map is static so the listener instance created by the container and the static
		// invalidarSessaoPor share it. It is a ConcurrentHashMap because session events and logout
		// requests run on different threads.
		sessoes.put(event.getSession().getId(), event.getSession());

	}

	/**
	 * Remove uma sessao destruida dos lugares em que ela esta armazenada na
	 * aplicacao.
	 * 
	 * @param event Recebe a sessao para ser destruida.
	 */
	public void sessionDestroyed(HttpSessionEvent event) {
		sessoes.remove(event.getSession().getId());
	}

	/**
	 * Destroi a sessao se ela for localizada pelo id dentro da aplicacao.
	 * 
	 * @param id Recebe o numero identificador da sessao.
	 * @return Indica se a sessao foi destruida (true) ou nao (false).
	 */
	public static boolean invalidarSessaoPor(String id) {
		// ConcurrentHashMap rejects null keys, so a null id returns false before the lookup.
		if (id != null) {
			HttpSession sessao = sessoes.get(id);

			if (sessao != null) {
				// invalidate() makes the container call sessionDestroyed, which removes this entry
				// from the map.
				sessao.invalidate();
				return true;
			}
		}
		return false;
	}
}
