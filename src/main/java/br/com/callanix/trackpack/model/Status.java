/*
 * Tracking states, stored by ordinal, so their order must stay fixed.
 */
package br.com.callanix.trackpack.model;

public enum Status {
    Novo,
    Postado,
    Encaminhado,
    Entregue,
    EntregueManual,
    NaoDisponivel
}
