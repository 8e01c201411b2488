-- Sample data for the README's example: two users, two business roles, one user holds both.
insert into t_org_org (fid, fnumber, fname, fparentid) values (100000, 'root', '总公司', 0);
insert into t_sec_user (fid, fnumber, fname) values (10, 'zhangsan', '张三'), (11, 'lisi', '李四');
insert into t_perm_bizrole (fid, fnumber, fname) values (501, 'BR01', '出纳'), (502, 'BR02', '会计');
insert into t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime, fendtime) values
    (601, 10, 501, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
    (602, 10, 502, '2026-01-01 00:00:00', '2027-01-01 00:00:00'),
    (603, 11, 502, '2025-01-01 00:00:00', '2025-06-30 00:00:00');
-- User 10 is a super user (every function permission check answers 1).
insert into t_perm_superuser (fid, fuserid, fenable) values (701, 10, '1');
-- The help-system parameter row and the console parameter of the root org (upgrade step example).
insert into t_bas_sysparaconsole (fid, fformid) values ('SPC1', 'bos_devp_paramconfig');
insert into t_bas_sysparameter (fid, fsubsystem, fdata, forgid, fparamid) values
    ('SP1', 'application/SYS/base', '{"knowledge_search":true}', 100000, 'BASE'),
    ('SP2', 'bos_devp', '{"checkboxfield":true}', 100000, 'SPC1');
