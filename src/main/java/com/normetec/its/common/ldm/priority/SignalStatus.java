/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.normetec.its.common.ldm.priority;

public class SignalStatus {
}
