/*
 * Outcomes of an SDK send, written as action= in audit lines.
 */
package com.quabelor.scheduler.shared.logging;

public enum Action {
    SDK_SENT,
    SDK_FAILED
}
