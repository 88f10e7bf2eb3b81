/*
 * Contract for objects that build and return a Route.
 */
package br.com.callanix.trackpack.map;

public interface Parser {
    Route parse();
}
