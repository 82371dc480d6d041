/*
 * Names the two login types a saved session can record.
 */
package com.jalranor.powtv_mobile.data.session

enum class LoginType { M3U, XTREAM }
