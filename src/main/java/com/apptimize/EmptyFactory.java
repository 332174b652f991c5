package com.apptimize;

/**
 * The default {@link ue}.
 */
class EmptyFactory implements ue
{
}
