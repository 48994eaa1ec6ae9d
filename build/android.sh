#!/bin/bash
# Android part of the build: unpack AARs, aapt (R + resources.ap_), compile R and src/main Kotlin.
# Args: build dir. Env: CP = compile class path, KCP = Kotlin compiler class path, KAE = plugin jar.
set -eo pipefail
T=$1 A=$1/aar C=$1/classes R=$1/r K=$1/kt
[ -f $T/ok ] && [ -z "$(find src/main pom.xml build -newer $T/ok | head -1)" ] && exit 0
rm -f $T/ok
rm -rf $A $R $K && mkdir -p $A $R $K $C $1/test-classes src/main/assets
S=() P=()
for f in $T/aars/*/*.aar; do
  d=$A/$(basename $f .aar) && unzip -qo $f -d $d
  o=$C && [[ $f == */test/* ]] && o=$1/test-classes
  unzip -qo $d/classes.jar -d $o
  for j in $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $o; done
  [[ $o == $C ]] || continue
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  [ -d $d/res ] || continue
  S+=(-S $d/res)
  find $d/res -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; s/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find $d/res -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -J $R -F $T/resources.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}"):com.obvomex.IceNineKills -S src/main/res "${S[@]}"
AA=$(tr : '\n' <<<"$CP" | grep /android-all-)
javac -nowarn -cp $AA -d $C $(find $R -name '*.java')
[ -f $T/android-all.jar ] || { cp $AA $T/android-all.jar && zip -qd $T/android-all.jar 'META-INF/*.kotlin_module'; }
java -cp "$KCP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 1.8 \
  -Xnullability-annotations=@android.annotation:warn -Xplugin=$KAE \
  -P plugin:org.jetbrains.kotlin.android:package=com.obvomex.ObvoMex \
  -P "plugin:org.jetbrains.kotlin.android:variant=main;$PWD/src/main/res" \
  -cp "${CP/$AA/$T/android-all.jar}" -d $K src/main/java
cp -r $K/. $C/ && touch $T/ok
