/*
 * b has ordinal 0 and c has ordinal 1, following declaration order.
 */
package com.apptimize;

/**
 * Kind of an ApptimizeInstantUpdateOrWinnerInfo: b = winner, c = instant update (Engine picks c when
 * StartEvent.isInstantUpdate()).
 */
enum InstantUpdateOrWinnerType {
    b,
    c
}
