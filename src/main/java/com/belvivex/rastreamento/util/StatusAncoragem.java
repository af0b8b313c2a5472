/*
 * Two-valued enum, LIGADO and DESLIGADO, with no fields or methods.
 */
package com.belvivex.rastreamento.util;

public enum StatusAncoragem {
	LIGADO, DESLIGADO;
}
