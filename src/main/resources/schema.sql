-- Tables of the service desk, as the code names them. Each part is added by the issue whose jobs use it.
CREATE SEQUENCE SEQ_ID START WITH 10000;

-- Helpdesks (portals)
CREATE TABLE HelpdeskDetails (HELPDESKID BIGINT PRIMARY KEY, NAME VARCHAR(100), SHORTNAME VARCHAR(100), STATUSID BIGINT);
