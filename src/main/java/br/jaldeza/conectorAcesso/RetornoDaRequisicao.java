package br.jaldeza.conectorAcesso;

/**
 * Interpreta a resposta da Central de Autenticacao a validacao de um token, no
 * formato "true;conteudo" ou "false;mensagem".
 */
public class RetornoDaRequisicao {

	private boolean tokenValido;

	/**
	 * Conteudo da resposta: o usuario do token valido ou a mensagem de recusa.
	 */
	private String conteudoDoRetorno;

	public RetornoDaRequisicao(String retorno) {
		// The limit of 2 keeps later semicolons in the content, so "true;a;b" gives "a;b".
		// Anything other than "true" before the first one counts as invalid.
		String partes[] = retorno.split(";", 2);
		this.tokenValido = Boolean.parseBoolean(partes[0].trim());
		this.conteudoDoRetorno = partes.length > 1 ? partes[1] : "";
	}

	public boolean isTokenValido() {
		return tokenValido;
	}

	public String getConteudoDoRetorno() {
		return conteudoDoRetorno;
	}
}
