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
	 * True when this scope is the granted one or is built, at any depth, from it.
	 */
	public boolean isCoveredBy(Scope granted) {
		for (Scope s = this; s != null; s = s.parent) {
			if (s.scope.equals(granted.scope)) {
				return true;
			}
		}
		return false;
	}
}
