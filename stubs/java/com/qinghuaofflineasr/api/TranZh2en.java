package com.qinghuaofflineasr.api;

/**
 * Stand-in for the offline recognizer's Chinese-to-English translator, which can't be had here.
 * MainActivity only declares a field of this type, so it holds nothing.
 */
public class TranZh2en {
}
