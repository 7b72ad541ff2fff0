/*
 * Carries an assertion's DOM node with its date, issuer and id, each stored and returned as given
 * through unchecked accessors.
 */
package com.raltafen.clm.tools.assertion.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.w3c.dom.Node;

public class SAMLData implements Serializable {

	private static final long serialVersionUID = 1321447911177178002L;
	/**
	 * The calendar reference is stored, not copied, so later changes by the caller show here.
	 */
	private GregorianCalendar assertionPSDate;
	private String assertionPSIssuer;
	private Node assertionPS = null;
	/**
	 * Stays null until setId is called; no format is checked.
	 */
	private String id = null;

	public Node getAssertionPS() {
		return assertionPS;
	}

	public void setAssertionPS(Node signedAssertion) {
		this.assertionPS = signedAssertion;
	}

	public GregorianCalendar getAssertionPSDate() {
		return assertionPSDate;
	}

	public void setAssertionPSDate(GregorianCalendar assertionPSDate) {
		this.assertionPSDate = assertionPSDate;
	}

	public String getAssertionPSIssuer() {
		return assertionPSIssuer;
	}

	public void setAssertionPSIssuer(String assertionPSIssuer) {
		this.assertionPSIssuer = assertionPSIssuer;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
