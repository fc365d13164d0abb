#!/usr/bin/env bash
# Android 资源构建，由 Maven 在 generate-sources 阶段调用：
# 解开 target/aar 下的 AAR，classes.jar 进 target/classes；其 res 与本应用、Capacitor 的 res/assets
# 一并交 aapt，生成各库的 R（target/generated-sources/r）与资源包 target/resources.ap_。
# com.fensaren.app 的 R 用仓库里的 R.java，aapt 不为它生成。
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d target/classes; fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    # aapt 不认 <id name="..."/>，改写为同义的 <item type="id" name="..."/>
    find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
