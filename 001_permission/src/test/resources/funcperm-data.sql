-- Function permission data of the FunctionPermission and default permission service tests (ids 2000-2999, string ids "B...").
-- Org tree of view 15: 2001 > 2002 > 2003, 2001 > 2004, 2001 > 2005 (disabled).
insert into t_org_org (fid, fnumber, fname, fparentid, fenable) values (2001, 'B01', 'B集团', 2000, '1'),
    (2002, 'B02', 'B华南', 2001, '1'), (2003, 'B03', 'B深圳', 2002, '1'), (2004, 'B04', 'B华北', 2001, '1'),
    (2005, 'B05', 'B停用', 2001, '0');
insert into t_org_structure (fid, fviewid, forgid, fparentid) values (2011, 15, 2001, 2000), (2012, 15, 2002, 2001),
    (2013, 15, 2003, 2002), (2014, 15, 2004, 2001), (2015, 15, 2005, 2001);
insert into t_sec_user (fid, fnumber, fname) values (2101, 'b2101', 'B直接授权'), (2102, 'b2102', 'B角色'),
    (2103, 'b2103', 'B业务身份'), (2104, 'b2104', 'B禁用'), (2105, 'b2105', 'B超级用户'), (2106, 'b2106', 'B无权'),
    (2107, 'b2107', 'B管理员');
-- cloud, app and its forms: bos_position (org dimension on field dpt), b_nodim (no dimension), b_free (no items)
insert into t_meta_bizcloud (fid, fnumber) values ('B_CLOUD1', 'bcloud');
insert into t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) values ('B_CL1', 'B_CLOUD1', 'zh_CN', 'B云');
insert into t_meta_bizapp (fid, fnumber, fbizcloudid) values ('B_APP1', 'bapp1', 'B_CLOUD1');
insert into t_meta_bizapp_l (fpkid, fid, flocaleid, fname) values ('B_AL1', 'B_APP1', 'zh_CN', 'B应用');
insert into t_meta_appruntime (fid, fappid) values ('B_APP1', 'bapp1');
insert into t_meta_appruntime_l (fpkid, fappid, flocaleid, fname) values ('B_ARL1', 'bapp1', 'zh_CN', 'B应用');
insert into t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) values ('B_ENT1', 'bos_position', 'B_APP1', 'BaseFormModel'),
    ('B_ENT2', 'b_free', 'B_APP1', 'BillFormModel'), ('B_ENT3', 'b_nodim', 'B_APP1', 'BillFormModel');
insert into t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) values ('B_EL1', 'B_ENT1', 'zh_CN', 'B岗位'),
    ('B_EL2', 'B_ENT2', 'zh_CN', 'B公告'), ('B_EL3', 'B_ENT3', 'zh_CN', 'B单据');
insert into t_meta_mainentityinfo (fid, fdentityid, fmodeltype, fbizappid) values ('bos_position', 'B_ENT1', 'BaseFormModel', 'B_APP1'),
    ('b_free', 'B_ENT2', 'BillFormModel', 'B_APP1'), ('b_nodim', 'B_ENT3', 'BillFormModel', 'B_APP1');
insert into t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) values ('B_ML1', 'bos_position', 'zh_CN', 'B岗位'),
    ('B_ML2', 'b_free', 'zh_CN', 'B公告'), ('B_ML3', 'b_nodim', 'zh_CN', 'B单据');
insert into t_meta_bizunitrelform (fid, fbizappid, fformid) values ('B_BURF1', 'B_APP1', 'B_ENT1'),
    ('B_BURF2', 'B_APP1', 'B_ENT2'), ('B_BURF3', 'B_APP1', 'B_ENT3');
insert into t_meta_entitypermctrl (fid, fcontrolfunction, fdimension, fdimfield1, forgview) values ('bos_position', '1', 'bos_org', 'dpt', '15');
-- items: view, edit (B_ITEM_EDIT), print (B_ITEM_PRINT, no name)
merge into t_perm_permitem key (fid) values ('47150e89000000ac', 'view');
insert into t_perm_permitem (fid, fnumber) values ('B_ITEM_EDIT', 'bedit'), ('B_ITEM_PRINT', 'bprint');
insert into t_perm_permitem_l (fpkid, fid, flocaleid, fname) values ('B_PIL1', '47150e89000000ac', 'zh_CN', '查看'),
    ('B_PIL2', 'B_ITEM_EDIT', 'zh_CN', '修改');
insert into t_perm_functionperm (fid, fentitytypeid, fdentitytypeid, fpermitemid) values ('B_FP1', 'bos_position', 'B_ENT1', '47150e89000000ac'),
    ('B_FP2', 'bos_position', 'B_ENT1', 'B_ITEM_EDIT'), ('B_FP3', 'b_nodim', 'B_ENT3', '47150e89000000ac'),
    ('B_FP4', 'bos_position', 'B_ENT1', 'B_ITEM_PRINT');
-- positions
insert into t_org_position (fid, fnumber, fname, fdptid, fenable) values (2601, 'B-P1', 'B岗1', 2002, '1'),
    (2602, 'B-P2', 'B岗2', 2002, '0'), (2603, 'B-P3', 'B岗3', 2003, '1'), (2604, 'B-P4', 'B岗4', 2004, '1');

-- 2101: direct grants: view at 2002 (own org only), edit at 2004 and below, view on b_nodim, view on dimension b_dim 2401
insert into t_perm_userperm (fid, fuserid, forgid, fdimtype, fisincludesuborg) values ('B_UP1', 2101, 2002, 'DIM_ORG', '0'),
    ('B_UP2', 2101, 2004, 'DIM_ORG', '1'), ('B_UP4', 2101, 2401, 'b_dim', '0');
insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype) values
    ('B_UPD1', 'B_UP1', 2101, 'B_APP1', 'bos_position', '47150e89000000ac', 2002, 'bos_org'),
    ('B_UPD2', 'B_UP2', 2101, 'B_APP1', 'bos_position', 'B_ITEM_EDIT', 2004, 'bos_org'),
    ('B_UPD3', 'B_UP1', 2101, 'B_APP1', 'b_nodim', '47150e89000000ac', 2002, 'bos_org'),
    ('B_UPD4', 'B_UP4', 2101, 'B_APP1', 'bos_position', '47150e89000000ac', 2401, 'b_dim');
-- 2102: common roles at 2001 and below: B_ROLE1 view (data rule and view operation rule), B_ROLE2 disabled (edit),
-- B_ROLE4 print (assignment ended); 2101 holds disabled B_ROLE2 on b_dim without object
insert into t_perm_role (fid, fnumber, fname, fenable) values ('B_ROLE1', 'brole1', 'B查看', '1'), ('B_ROLE2', 'brole2', 'B停用', '0'),
    ('B_ROLE3', 'brole3', 'B打印', '1'), ('B_ROLE4', 'brole4', 'B过期打印', '1');
insert into t_perm_rolepermdetial (fentryid, froleid, fbizappid, fentitytypeid, fpermitemid) values
    ('B_RPD1', 'B_ROLE1', 'B_APP1', 'bos_position', '47150e89000000ac'), ('B_RPD2', 'B_ROLE2', 'B_APP1', 'bos_position', 'B_ITEM_EDIT'),
    ('B_RPD3', 'B_ROLE3', 'B_APP1', 'bos_position', 'B_ITEM_PRINT'), ('B_RPD4', 'B_ROLE4', 'B_APP1', 'bos_position', 'B_ITEM_PRINT');
insert into t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg, fendtime) values
    ('B_UR1', 2102, 'B_ROLE1', 2001, 'bos_org', '1', null), ('B_UR2', 2102, 'B_ROLE2', 2001, 'bos_org', '1', null),
    ('B_UR3', 2102, 'B_ROLE4', 2001, 'bos_org', '1', timestamp '2020-01-01 00:00:00'),
    ('B_UR4', 2101, 'B_ROLE2', null, 'b_dim', '0', null);
insert into t_perm_roledatarules (fid, froleid, fdatarulesid) values (2501, 'B_ROLE1', 2511);
insert into t_perm_datarules (fid, fnumber) values (2511, 'bdatarules');
insert into t_perm_datarulesentry (fentryid, fid, fentitytypeid, fbizappid, fdataruleid) values (2521, 2511, 'bos_position', 'B_APP1', 2531);
insert into t_perm_datarule (fid, fnumber, fbizappid, fentitytypeid, frule) values
    (2531, 'benabled', 'B_APP1', 'bos_position', '[{"field":"enable","compare":"=","value":"1"}]');
insert into t_perm_roleoprule (fid, froleid, fbizappid, fentitytypeid, fopkey, frule) values
    (2541, 'B_ROLE1', 'B_APP1', 'bos_position', 'view', '[{"field":"number","compare":"in","value":["B-P1","B-P2"]}]');
-- 2103: business role 2201 on 2002 and below: view and edit, edit disabled, print through its common role B_ROLE3
insert into t_perm_bizrole (fid, fnumber, fname, fenable) values (2201, 'bbizrole', 'B业务身份', '1');
insert into t_perm_bizroleorg (fentryid, fid, forgid, fisincludesuborg) values (2211, 2201, 2002, '1');
insert into t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values
    (2221, 2201, 'B_APP1', 'bos_position', '47150e89000000ac'), (2222, 2201, 'B_APP1', 'bos_position', 'B_ITEM_EDIT');
insert into t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) values (2241, 2201, 'B_APP1', 'bos_position', 'B_ITEM_EDIT');
insert into t_perm_bizrolecomrole (fentryid, fid, froleid) values (2251, 2201, 'B_ROLE3');
insert into t_perm_userbizrole (fid, fuserid, fbizroleid) values (2231, 2103, 2201);
insert into t_perm_userselbizrole (fuserid, fbizroleid) values (2103, 2201);
-- 2104: direct view at 2001 and below, disabled at 2002 and below
insert into t_perm_userperm (fid, fuserid, forgid, fdimtype, fisincludesuborg) values ('B_UP3', 2104, 2001, 'DIM_ORG', '1');
insert into t_perm_userpermdetail (fentryid, fid, fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid, fdimtype) values
    ('B_UPD5', 'B_UP3', 2104, 'B_APP1', 'bos_position', '47150e89000000ac', 2001, 'bos_org');
insert into t_perm_disfunperm (fid, fuserid, forgid, fdimtype, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid) values
    ('B_DF1', 2104, 2002, 'bos_org', '1', 'B_APP1', 'bos_position', '47150e89000000ac');
-- 2105: super user; 2106: nothing; 2107: admin of group 2700 (type 10) in charge of 2002 and below
insert into t_perm_superuser (fid, fuserid, fenable) values (2301, 2105, '1');
insert into t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, fadmintype) values (2700, 'badmin', 'B管理员组', 2699, 2, '10');
insert into t_perm_admingroupuser (fid, fusergroupid, fuserid) values (2701, 2700, 2107);
insert into t_perm_admingrouporg (fid, fusergroupid, forgid, fisincludesuborg) values (2711, 2700, 2002, '1');
