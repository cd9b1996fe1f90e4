/*
 * Declares an interface that has no members.
 */
package com.obterel.KX.manager.main;

public interface GlobalDef {
}
