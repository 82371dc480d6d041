#!/usr/bin/env bash
# Regenerates the flat AAR/JAR closure in android-libs/pom.xml and android-test-libs/pom.xml.
# Edit the roots and pins here, run it (needs python3 and mvn), review `git diff`.
set -euo pipefail
cd "$(dirname "$0")"
KOTLIN=2.2.21          # = kotlin.version in ../pom.xml
python3 aar-closure.py \
  --pin org.jetbrains.kotlin:kotlin-stdlib:$KOTLIN \
  --drop org.jetbrains.kotlin:kotlin-stdlib-common \
  --drop org.jetbrains.kotlin:kotlin-stdlib-jdk7 \
  --drop org.jetbrains.kotlin:kotlin-stdlib-jdk8 \
  --drop com.google.guava:guava \
  --pin com.google.guava:listenablefuture:9999.0-empty-to-avoid-conflict-with-guava \
  --drop com.google.dagger:dagger-lint-aar \
  main: \
    androidx.compose.ui:ui:1.7.6 \
    androidx.compose.foundation:foundation:1.7.6 \
    androidx.compose.material3:material3:1.3.1 \
    androidx.compose.animation:animation:1.7.6 \
    androidx.compose.runtime:runtime:1.7.6 \
    androidx.activity:activity-compose:1.9.3 \
    androidx.lifecycle:lifecycle-viewmodel-compose:2.8.7 \
    androidx.lifecycle:lifecycle-runtime-compose:2.8.7 \
    androidx.navigation:navigation-compose:2.8.5 \
    com.google.dagger:hilt-android:2.58 \
    androidx.hilt:hilt-navigation-compose:1.2.0 \
    androidx.room:room-runtime:2.8.4 \
    androidx.room:room-ktx:2.8.4 \
    androidx.work:work-runtime-ktx:2.9.1 \
    androidx.datastore:datastore-preferences:1.1.2 \
    androidx.media3:media3-exoplayer:1.5.1 \
    io.coil-kt:coil-compose:2.7.0 \
    com.squareup.okhttp3:okhttp:4.12.0 \
    com.squareup.retrofit2:retrofit:2.11.0 \
    com.squareup.retrofit2:converter-gson:2.11.0 \
    com.google.code.gson:gson:2.11.0 \
    org.jetbrains.kotlinx:kotlinx-coroutines-android:1.9.0 \
    androidx.appcompat:appcompat:1.7.0 \
    androidx.compose.material:material-icons-extended:1.7.6 \
    com.squareup.okhttp3:okhttp-dnsoverhttps:4.12.0 \
    com.google.zxing:core:3.5.4 \
  test: \
    androidx.compose.ui:ui-test-junit4:1.7.6 \
    androidx.work:work-testing:2.9.1 \
    androidx.test:core:1.6.1 \
    androidx.test.ext:junit:1.2.1 \
  external: \
    org.robolectric:robolectric:4.18.1 \
    junit:junit:4.13.2 \
    org.jetbrains.kotlinx:kotlinx-coroutines-test:1.9.0 \
  > closure.txt
python3 splice-closure.py closure.txt
