/*
 * Stand-in of the MICA Vitale card-reader library, a device this machine lacks: see MICA.
 */
package com.raltafen.clm.mica;

public class MicaResponse {

  private final byte[] signature;
  private final String typeVitale;
  private final String nature;
  private final String numSerieLogique;
  private final String numFabricant;
  private final String cleMere;

  MicaResponse(final byte[] signature, final String typeVitale, final String nature,
    final String numSerieLogique, final String numFabricant, final String cleMere) {
    this.signature = signature;
    this.typeVitale = typeVitale;
    this.nature = nature;
    this.numSerieLogique = numSerieLogique;
    this.numFabricant = numFabricant;
    this.cleMere = cleMere;
  }

  public byte[] getSignature() {
    return signature;
  }

  public String getTypeVitale() {
    return typeVitale;
  }

  public String getNature() {
    return nature;
  }

  public String getNumSerieLogique() {
    return numSerieLogique;
  }

  public String getNumFabricant() {
    return numFabricant;
  }

  public String getCleMere() {
    return cleMere;
  }
}
