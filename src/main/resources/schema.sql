-- 启动时执行: 空库时建表
CREATE TABLE IF NOT EXISTS activity_basic_union (
    id VARCHAR(32) PRIMARY KEY,
    unionname VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS activity_basic_unit (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100),
    unionid VARCHAR(32)
);
-- password (SHA-256 十六进制) 与 roles (逗号分隔) 供登录使用
CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(32) PRIMARY KEY,
    loginname VARCHAR(50) UNIQUE,
    username VARCHAR(50),
    sex VARCHAR(10),
    mobile VARCHAR(20),
    unitid VARCHAR(32),
    unionid VARCHAR(32),
    password VARCHAR(64),
    roles VARCHAR(255)
);
CREATE OR REPLACE VIEW `user` AS
SELECT u.id, u.loginname, u.username, u.sex, u.mobile, u.unitid, unit.name AS unitname, u.unionid, un.unionname AS unionName
FROM sys_user u
    LEFT JOIN activity_basic_unit unit ON unit.id = u.unitid
    LEFT JOIN activity_basic_union un ON un.id = u.unionid;
CREATE TABLE IF NOT EXISTS activity_user_scope (
    id VARCHAR(32) PRIMARY KEY,
    groupId VARCHAR(32),
    userId VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS activity_basic_settings (
    code VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS activity_type (
    id INT AUTO_INCREMENT PRIMARY KEY,
    meetingTypeName VARCHAR(100),
    moduleName VARCHAR(50)
);
-- stateAuditType: 0 待审核, 2 驳回, 3 通过
CREATE TABLE IF NOT EXISTS audit_state (
    stateId INT AUTO_INCREMENT PRIMARY KEY,
    module VARCHAR(50),
    stateName VARCHAR(50),
    stateAuditType INT
);
CREATE TABLE IF NOT EXISTS audit_state_user (
    stateId INT,
    userId VARCHAR(32),
    PRIMARY KEY (stateId, userId)
);
CREATE TABLE IF NOT EXISTS audit (
    id VARCHAR(32) PRIMARY KEY,
    auditOpinion VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS activity_site_info (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100),
    address VARCHAR(200),
    contact_person VARCHAR(50),
    typeId INT,
    state BOOLEAN,
    open_hours JSON
);
CREATE TABLE IF NOT EXISTS activity_site_reserve (
    id VARCHAR(32) PRIMARY KEY,
    sqid VARCHAR(32),
    site_id VARCHAR(32),
    reserve_person VARCHAR(50),
    reserve_person_id VARCHAR(32),
    reserve_person_unit VARCHAR(100),
    reserve_person_phone VARCHAR(20),
    reserve_cause VARCHAR(500),
    reserve_state INT,
    reserve_day VARCHAR(10),
    start_time VARCHAR(8),
    end_time VARCHAR(8),
    auditList JSON,
    back_option VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS activity_event (
    id VARCHAR(32) PRIMARY KEY,
    projectType VARCHAR(50),
    allName VARCHAR(200)
);
CREATE TABLE IF NOT EXISTS activity_school (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100),
    address VARCHAR(200),
    startTime DATETIME,
    endTime DATETIME,
    applyStartTime DATETIME,
    applyEndTime DATETIME,
    image JSON,
    activityGroupId VARCHAR(32),
    applyWay JSON,
    activityLevel VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS activity_school_apply (
    id VARCHAR(32) PRIMARY KEY,
    activityId VARCHAR(32),
    eventId VARCHAR(32),
    awardsMode VARCHAR(50),
    applyDate VARCHAR(10),
    identity JSON,
    divisionLevelLeadership BOOLEAN,
    status INT,
    teamId VARCHAR(32),
    team VARCHAR(100),
    applyUser VARCHAR(32),
    userId VARCHAR(32),
    mobile VARCHAR(20),
    sex VARCHAR(10),
    unitId VARCHAR(32),
    unionId VARCHAR(32),
    activityUnionId VARCHAR(32),
    activityUnionName VARCHAR(100),
    unitname VARCHAR(100),
    loginname VARCHAR(50),
    username VARCHAR(50)
);
-- userNumberLimit: 1 总名额 totalUserNumberLimit, 2 按部门工会 unionUserNumberLimit [{id, limitNum}]
CREATE TABLE IF NOT EXISTS activity_tissue (
    id VARCHAR(32) PRIMARY KEY,
    name VARCHAR(100),
    activityCode VARCHAR(50),
    applyStartTime DATETIME,
    applyEndTime DATETIME,
    startTime DATETIME,
    endTime DATETIME,
    address VARCHAR(200),
    activityContent TEXT,
    signUpMethod INT,
    userNumberLimit INT,
    totalUserNumberLimit INT,
    unionUserNumberLimit JSON,
    cover VARCHAR(200),
    location VARCHAR(100),
    rangeMeter INT,
    needSign BOOLEAN,
    projectTypeCode VARCHAR(32),
    userId VARCHAR(32),
    groupId VARCHAR(32),
    type VARCHAR(32)
);
CREATE TABLE IF NOT EXISTS activity_tissue_person (
    id VARCHAR(32) PRIMARY KEY,
    tissueId VARCHAR(32),
    userId VARCHAR(32),
    userName VARCHAR(50),
    loginName VARCHAR(50),
    sex VARCHAR(10),
    mobile VARCHAR(20),
    unitName VARCHAR(100),
    unionName VARCHAR(100),
    isSign BOOLEAN NOT NULL DEFAULT FALSE,
    signTime VARCHAR(19)
);
