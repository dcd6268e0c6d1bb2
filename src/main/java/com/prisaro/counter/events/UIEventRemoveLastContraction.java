/*
 * Empty bus event with no fields, so its type alone carries the message.
 */
package com.prisaro.counter.events;

public class UIEventRemoveLastContraction {
}
