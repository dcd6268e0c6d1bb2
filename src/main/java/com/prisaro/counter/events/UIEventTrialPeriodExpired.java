/*
 * Empty bus event with no fields, so its type alone is the message.
 */
package com.prisaro.counter.events;

public class UIEventTrialPeriodExpired {
}
