package com.apptimize;

/**
 * Kind of an ApptimizeInstantUpdateOrWinnerInfo: b = winner, c = instant update (Engine picks c when
 * StartEvent.m()).
 */
enum InstantUpdateOrWinnerType {
    b,
    c
}
