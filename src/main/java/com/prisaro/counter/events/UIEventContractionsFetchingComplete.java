/*
 * Empty bus event posted when a history reload ends, whether it succeeded or failed.
 */
package com.prisaro.counter.events;

public class UIEventContractionsFetchingComplete {
}
