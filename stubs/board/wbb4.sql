-- Stand-in for a WoltLab Burning Board 4 database (WCF installation 1): the plainest tables the
-- plugin writes. There is no UUID column; the plugin adds it.
DROP TABLE IF EXISTS wcf1_user, wcf1_user_to_group, wcf1_user_option_value;
CREATE TABLE wcf1_user (
    userID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL DEFAULT '',
    email VARCHAR(191) NOT NULL DEFAULT '',
    password VARCHAR(100) NOT NULL DEFAULT '',
    accessToken CHAR(40) NOT NULL DEFAULT '',
    languageID INT NOT NULL DEFAULT 0,
    registrationDate INT NOT NULL DEFAULT 0,
    registrationIpAddress VARCHAR(39) NOT NULL DEFAULT '',
    lastActivityTime INT NOT NULL DEFAULT 0,
    rankID INT,
    userTitle VARCHAR(255) NOT NULL DEFAULT ''
);
CREATE TABLE wcf1_user_to_group (
    userID INT NOT NULL,
    groupID INT NOT NULL,
    PRIMARY KEY (userID, groupID)
);
CREATE TABLE wcf1_user_option_value (
    userID INT NOT NULL PRIMARY KEY
);
