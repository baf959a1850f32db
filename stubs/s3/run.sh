#!/bin/bash
# Stand-in for the S3 host: runs S3Proxy (org.gaul:s3proxy) on 127.0.0.1:PORT, storing buckets
# as folders of BASEDIR (objects as files BASEDIR/<bucket>/<key>), checking AWS V2/V4 signatures
# for the demo key pair (see s3proxy.properties).
# Usage: stubs/s3/run.sh PORT BASEDIR
# The jars are fetched once into stubs/s3/target/lib through stubs/s3/pom.xml.
set -e
if [ $# -ne 2 ]; then
	echo "usage: $0 PORT BASEDIR" >&2
	exit 2
fi
PORT="$1"
HERE="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$2"
BASEDIR="$(cd "$2" && pwd)"
# The filesystem store takes a file or folder that others may read as public-read, which S3Proxy
# then serves without a signature: keep the buckets private.
chmod -R o-rwx "$BASEDIR"
if [ ! -d "$HERE/target/lib" ] || [ -z "$(ls "$HERE/target/lib")" ]; then
	mvn -q -B -f "$HERE/pom.xml" dependency:copy-dependencies >&2
fi
CONF="$HERE/target/s3proxy-$PORT.properties"
sed -e "s|@PORT@|$PORT|g" -e "s|@BASEDIR@|$BASEDIR|g" "$HERE/s3proxy.properties" > "$CONF"
exec java -Dlogback.configurationFile="$HERE/logback.xml" -cp "$HERE/target/lib/*" org.gaul.s3proxy.Main --properties "$CONF"
