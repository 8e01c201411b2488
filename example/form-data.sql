-- Data for the README's form sessions: a report type (5201) with a root position, two levels
-- below it and holders on two positions; users with and without the permissions the list checks.
insert into t_org_org (fid, fnumber, fname, fparentid) values (5001, 'HQ', '总公司', 0),
    (5002, 'RD', '研发部', 5001), (5003, 'SALES', '销售部', 5001);
insert into t_org_structure (fid, fviewid, forgid, fparentid, ffullname) values (5011, 1, 5001, 0, '总公司'),
    (5012, 1, 5002, 5001, '总公司_研发部'), (5013, 1, 5003, 5001, '总公司_销售部');
insert into t_sec_user (fid, fnumber, fname) values (5021, 'zhangsan', '张三'), (5022, 'lisi', '李四'),
    (5023, 'wangwu', '王五'), (5024, 'zhaoliu', '赵六');
insert into t_org_position (fid, fnumber, fname, fdptid) values (5101, 'GM', '总经理', 5001),
    (5102, 'RDD', '研发总监', 5002), (5103, 'SD', '销售总监', 5003), (5104, 'DEV', '开发工程师', 5002),
    (5106, 'SR', '销售代表', 5003), (5107, 'SA', '销售助理', 5003);
insert into t_sec_userposition (fid, fuserid, fpositionid, forgid, forgstructureid) values
    (5401, 5021, 5101, 5001, 5011), (5402, 5022, 5102, 5002, 5012), (5403, 5023, 5102, 5002, 5012);
insert into t_org_reporttype (fid, fnumber, fname, fenable) values (5201, 'PRJ', '项目汇报', '1');
insert into t_org_reportrelation (fid, freporttypeid, fpositionid, fsuperiorpositionid) values
    (5301, 5201, 5101, 0), (5302, 5201, 5102, 5101), (5303, 5201, 5103, 5101), (5304, 5201, 5104, 5102);
-- user 5021: direct grants on the chart (query) and on report types (new, edit, delete), app bos_sec
insert into t_perm_userperm (fid, fuserid, forgid, fdimtype) values ('5501', 5021, 5001, 'DIM_ORG');
insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype) values
    ('5511', '5501', 5021, 'bos_sec', 'bos_postrelationschart', '47150e89000000ac', 5001, 'bos_org'),
    ('5512', '5501', 5021, 'bos_sec', 'bos_reporttype', '47156aff000000ac', 5001, 'bos_org'),
    ('5513', '5501', 5021, 'bos_sec', 'bos_reporttype', '4715a0df000000ac', 5001, 'bos_org'),
    ('5514', '5501', 5021, 'bos_sec', 'bos_reporttype', '4715e1f1000000ac', 5001, 'bos_org');
-- user 5023: an administrator of the sales department only
insert into t_perm_admingroupuser (fid, fusergroupid, fuserid) values (5601, 5600, 5023);
insert into t_perm_admingrouporg (fid, fusergroupid, forgid, fisincludesuborg) values (5602, 5600, 5003, '0');
