/*
 * Empty bus event posted just before the history request is made.
 */
package com.prisaro.counter.events;

public class UIEventContractionsFetchingStarted {
}
