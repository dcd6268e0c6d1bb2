/*
 * Empty bus event posted after all stored contractions are cleared, unless silent.
 */
package com.prisaro.counter.events;

public class UIEventRemoveAllContractions {
}
