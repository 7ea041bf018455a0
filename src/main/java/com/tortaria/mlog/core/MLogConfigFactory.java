/*
 * A final class that declares no members.
 */
package com.tortaria.mlog.core;

public final class MLogConfigFactory {
}
