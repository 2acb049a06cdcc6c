/*
 * Registers an empty Capacitor plugin named EndlessHost, which exposes no methods.
 */
package com.solvirix.endlessfighter;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EndlessHost")
public class EndlessHostPlugin extends Plugin {}
