-- Stand-in for a WoltLab Burning Board 3 database (WCF installation 1): the plainest tables the
-- plugin writes. There is no UUID column; the plugin adds it.
DROP TABLE IF EXISTS wcf1_user, wcf1_user_to_groups, wbb1_1_user;
CREATE TABLE wcf1_user (
    userID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL DEFAULT '',
    email VARCHAR(255) NOT NULL DEFAULT '',
    password VARCHAR(40) NOT NULL DEFAULT '',
    salt VARCHAR(40) NOT NULL DEFAULT '',
    languageID INT NOT NULL DEFAULT 0,
    registrationDate INT NOT NULL DEFAULT 0,
    registrationIpAddress VARCHAR(39) NOT NULL DEFAULT '',
    rankID INT NOT NULL DEFAULT 0,
    userTitle VARCHAR(255) NOT NULL DEFAULT '',
    lastActivityTime INT NOT NULL DEFAULT 0
);
CREATE TABLE wcf1_user_to_groups (
    userID INT NOT NULL,
    groupID INT NOT NULL,
    PRIMARY KEY (userID, groupID)
);
CREATE TABLE wbb1_1_user (
    userID INT NOT NULL PRIMARY KEY,
    boardLastVisitTime INT NOT NULL DEFAULT 0,
    boardLastActivityTime INT NOT NULL DEFAULT 0,
    boardLastMarkAllAsReadTime INT NOT NULL DEFAULT 0
);
