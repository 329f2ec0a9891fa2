/*
 * Contract for producing a bureau return, invoked by the test client's listen.
 */
package com.evvalio.stdsds.jmsimpl.bureaudelivery;

public interface ReturnGenerator {
	public void generateReturn();
}
