package com.apptimize;

/**
 * Kind of an ApptimizeInstantUpdateOrWinnerInfo: b = winner, c = instant update (il picks c when
 * StartEvent.m()).
 */
enum InstantUpdateOrWinnerType {
    b,
    c
}
