/*
 * Three sport kinds; declaration order fixes their ordinals and natural ordering.
 */
package com.jalranor.powtv_mobile.data.sport

enum class SportType { FOOTBALL, F1, GUIDE }
