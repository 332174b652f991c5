package com.apptimize;

/**
 * The default {@link ue}.
 */
class ai implements ue
{
}
