/*
 * Plain enum of three constants, PERCURSO, AVISOS and DESPESAS, with no behaviour.
 */
package com.belvivex.rastreamento.util;

public enum OrigemLogoff {
    PERCURSO, AVISOS, DESPESAS;
}
