-- Rows the program needs at start. Each part is added by the issue whose jobs read it.
INSERT INTO HelpdeskDetails (HELPDESKID, NAME, SHORTNAME, STATUSID) VALUES (1, 'Default Helpdesk', 'itdesk', 1);
