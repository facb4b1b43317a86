/*
 * Base for the request objects: it holds the command type and the operator name, which subclasses
 * write into their JSON as "tipo" and "opName".
 */
package it.brasabex.automaticcash.protocol.models.request;

import it.brasabex.automaticcash.protocol.EComandi;

public abstract class ACBasicRequest {
    protected final EComandi tipo;
    protected final String opName;

    public ACBasicRequest(EComandi tipo, String opName) {
        this.tipo = tipo;
        this.opName = opName;
    }
    public EComandi getTipo() {
        return tipo;
    }
    public String getOpName() {
        return opName;
    }
}
