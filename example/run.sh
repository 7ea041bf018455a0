#!/usr/bin/env bash
# 示例：像用户一样用 javac 编译 TestMLog (处理器经 jar 的 META-INF/services 找到)，然后运行
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/mlog-1.0.0.jar ] || mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/deps.txt
cp="target/mlog-1.0.0.jar:$(cat target/deps.txt)"
out=target/example
mkdir -p "$out"
exports=""
for p in api code processing tree util; do
    exports="$exports -J--add-exports=jdk.compiler/com.sun.tools.javac.$p=ALL-UNNAMED"
done
javac $exports -cp "$cp" -d "$out" example/com/tortaria/mlog/example/TestMLog.java
java -cp "$out:$cp" com.tortaria.mlog.example.TestMLog
