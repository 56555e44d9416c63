package com.valdevel.appcore.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * An OAuth2 scope. A scope built from a parent is covered by a credential for that parent.
 */
public class Scope implements IsSerializable {
	private Scope parent;
	private String scope;

	private Scope() {
	}

	public Scope(String scope) {
		this.scope = scope;
	}

	public Scope(Scope parent, String scope) {
		this.parent = parent;
		this.scope = scope;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * The scope this one is built from, or null.
	 */
	public Scope getParent() {
		return parent;
	}
}
