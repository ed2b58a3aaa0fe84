#!/usr/bin/env bash
# Stand-in for the board's database: Debian's MariaDB on 127.0.0.1:3306, holding a WBB 3 board
# (database wbb3) and a WBB 4 board (database wbb4), both created afresh from the files beside
# this script; user bbbridge, password bbbridge. Installs mariadb-server when it is missing and
# starts it when it isn't running.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
sudo=
[ "$(id -u)" = 0 ] || sudo=sudo
if [ ! -x /usr/sbin/mariadbd ]; then
    $sudo apt-get update -q
    $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! $sudo mariadb-admin ping >/dev/null 2>&1; then
    $sudo mkdir -p /run/mysqld
    $sudo chown mysql:mysql /run/mysqld
    $sudo sh -c 'nohup mariadbd-safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &'
    for _ in $(seq 60); do
        $sudo mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
$sudo mariadb <<SQL
DROP DATABASE IF EXISTS wbb3;
DROP DATABASE IF EXISTS wbb4;
CREATE DATABASE wbb3;
CREATE DATABASE wbb4;
CREATE USER IF NOT EXISTS 'bbbridge'@'%' IDENTIFIED BY 'bbbridge';
GRANT ALL ON wbb3.* TO 'bbbridge'@'%';
GRANT ALL ON wbb4.* TO 'bbbridge'@'%';
SQL
$sudo mariadb wbb3 < "$here/wbb3.sql"
$sudo mariadb wbb4 < "$here/wbb4.sql"
echo "Board databases wbb3 and wbb4 ready on 127.0.0.1:3306 (user bbbridge, password bbbridge)"
