-- Permission module tables (t_perm_*). Flags are char(1) '1'/'0'. fentitytypeid holds the entity
-- number; fbizappid the app id; fpermitemid the permission item id.

create table if not exists t_perm_permitem (fid varchar(36) primary key, fnumber varchar(100));
create table if not exists t_perm_permitem_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
-- function permissions of an entity: fdentitytypeid is the entity-design id
create table if not exists t_perm_functionperm (fid varchar(36) primary key, fentitytypeid varchar(100),
    fdentitytypeid varchar(36), fpermitemid varchar(36));
-- forms shared to other apps (fbizobjid is the entity number)
create table if not exists t_perm_bizobjapp (fid varchar(36) primary key, fbizappid varchar(36), fbizobjid varchar(100));

create table if not exists t_perm_superuser (fid bigint primary key, fuserid bigint, fenable char(1) default '1');
create table if not exists t_perm_admintype (fid bigint primary key, fnumber varchar(100), fname varchar(200));
create table if not exists t_perm_admin (fid bigint primary key, fuserid bigint, fadmintypeid bigint);
-- admin groups; fadmintype: the admin type of the group (its admins are of that type)
create table if not exists t_perm_admingroup (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fparentid bigint default 0, flevel int default 1, fadmintype varchar(10) default '1');
-- admin groups: their admins and the orgs they administer
create table if not exists t_perm_admingroupuser (fid bigint primary key, fusergroupid bigint, fuserid bigint);
create table if not exists t_perm_admingrouporg (fid bigint primary key, fusergroupid bigint, forgid bigint,
    fisincludesuborg char(1) default '0');
create table if not exists t_perm_admingroupfunperm (fid bigint primary key, fusergroupid bigint, fappid varchar(36),
    fentitynum varchar(100));
create table if not exists t_perm_adminscheme (fid bigint primary key, fenable char(1) default '1');
create table if not exists t_perm_adminschemeentry (fentryid bigint primary key, fid bigint, fadmintype varchar(10));
create table if not exists t_perm_adminschemedetail (fdetailid bigint primary key, fentryid bigint,
    fbizappid varchar(36), fentitynum varchar(100));
-- the three-admin (三员) scheme; entry 1901 of admin type 1 (system admin) is PermApiConst.THREE_STRATEGY_1_ADMIN_ENTRYID
insert into t_perm_adminscheme (fid, fenable) values (1900, '1');
insert into t_perm_adminschemeentry (fentryid, fid, fadmintype) values (1901, 1900, '1');

-- direct user permissions: header per (user, dimension object), entries per app/entity/item
create table if not exists t_perm_userperm (fid varchar(36) primary key, fuserid bigint, forgid bigint,
    fdimtype varchar(100), fisincludesuborg char(1) default '0');
create table if not exists t_perm_userpermdetail (fentryid varchar(36) primary key, fid varchar(36), fseq int default 0,
    fuserid bigint, fbizappid varchar(36), fentitytypeid varchar(100), fpermitemid varchar(36), fdimid bigint,
    fdimtype varchar(100), fisincludesub char(1) default '0', fcontrolmode varchar(10), fsource varchar(10));
-- disabled function permissions of a user
create table if not exists t_perm_disfunperm (fid varchar(36) primary key, fuserid bigint, forgid bigint,
    fdimtype varchar(100), fisincludesuborg char(1) default '0', fbizappid varchar(36), fentitytypeid varchar(100),
    fpermitemid varchar(36));

-- common roles and their function permissions
create table if not exists t_perm_rolegroup (fid varchar(36) primary key, fnumber varchar(100), fname varchar(200));
create table if not exists t_perm_role (fid varchar(36) primary key, fnumber varchar(100), fname varchar(200),
    fgroupid varchar(36), fbizdomainid varchar(36), fissystem char(1) default '0', fsortcode int default 0,
    fremark varchar(500), fappmanagetype varchar(10), fappusetype varchar(10), froletype varchar(10),
    fusescope varchar(10), fenable char(1) default '1', fcreatorid bigint default 0, fcreatetime timestamp,
    fmodifierid bigint default 0, fmodifytime timestamp);
create table if not exists t_perm_roleperm (fid varchar(36) primary key, froleid varchar(36), fcreatorid bigint default 0,
    fcreatetime timestamp, fmodifierid bigint default 0, fmodifytime timestamp);
create table if not exists t_perm_rolepermdetial (fentryid varchar(36) primary key, fid varchar(36), froleid varchar(36),
    fbizappid varchar(36), fentitytypeid varchar(100), fpermitemid varchar(36), fcontrolmode varchar(10));
-- users (and org scope) of roles
create table if not exists t_perm_userrole (fid varchar(36) primary key, fuserid bigint default 0, froleid varchar(36),
    forgid bigint, fdimtype varchar(100), fisincludesuborg char(1) default '0', fsource varchar(10),
    fstarttime timestamp, fendtime timestamp);
create table if not exists t_perm_usrgrprole (fid varchar(36) primary key, fusrgrpid bigint, froleid varchar(36),
    fstarttime timestamp, fendtime timestamp);

-- business roles: orgs, function grants and disables, attached common roles, users
create table if not exists t_perm_bizrole (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fenable char(1) default '1');
create table if not exists t_perm_bizroleorg (fentryid bigint primary key, fid bigint, forgid bigint,
    fisincludesuborg char(1) default '0');
create table if not exists t_perm_bizroleperm (fentryid bigint primary key, fid bigint, fbizappid varchar(36),
    fentitytypeid varchar(100), fpermitemid varchar(36));
create table if not exists t_perm_bizroledisperm (fentryid bigint primary key, fid bigint, fbizappid varchar(36),
    fentitytypeid varchar(100), fpermitemid varchar(36));
create table if not exists t_perm_bizrolecomrole (fentryid bigint primary key, fid bigint, froleid varchar(36));
create table if not exists t_perm_userbizrole (fid bigint primary key, fuserid bigint, fbizroleid bigint,
    fstarttime timestamp, fendtime timestamp);
create table if not exists t_perm_usrgrpbizrole (fid bigint primary key, fusrgrpid bigint, fbizroleid bigint,
    fstarttime timestamp, fendtime timestamp);

-- no-code field permissions and data rules
create table if not exists t_perm_fieldperm (fid varchar(36) primary key, fnumber varchar(100), fname varchar(200));
create table if not exists t_perm_fieldpermrule (fentryid varchar(36) primary key, fid varchar(36), fbizappid varchar(36),
    fentitytypeid varchar(100), fpermitemid varchar(36), ffieldname varchar(100), frowcondition varchar(10));
create table if not exists t_perm_rolefieldperm (fid varchar(36) primary key, froleid varchar(36), ffieldpermid varchar(36));
create table if not exists t_perm_datarule (fid bigint primary key, fnumber varchar(200), fname varchar(200),
    fbizappid varchar(36), fentitytypeid varchar(100), fnocoderule clob, frule clob, fisdetail char(1) default '0',
    fcreatorid bigint default 0, fcreatetime timestamp, fmodifierid bigint default 0, fmodifytime timestamp);
create table if not exists t_perm_dataruleentry (fentryid bigint primary key, fid bigint, fpermitemid varchar(36),
    fdataruleid bigint);
create table if not exists t_perm_datarules (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fcreatorid bigint default 0, fcreatetime timestamp, fmodifierid bigint default 0, fmodifytime timestamp);
create table if not exists t_perm_datarulesentry (fentryid bigint primary key, fid bigint, fentitytypeid varchar(100),
    fbizappid varchar(36), fdataruleid bigint);
create table if not exists t_perm_roledatarules (fid bigint primary key, froleid varchar(36), fdatarulesid bigint,
    fcreatorid bigint default 0, fcreatetime timestamp, fmodifierid bigint default 0, fmodifytime timestamp);

-- no-code public basedata (the no-code org and user forms are views of t_org_org and t_sec_user)
create table if not exists t_perm_nocode_publicentity (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fcreatorid bigint default 0);

-- the no-code role group (the perm_nocode_* forms are registered in t_meta_mainentityinfo by the data, with their app)
insert into t_perm_rolegroup (fid, fnumber, fname) values ('3G8DIP1FPT8X', 'nocode', '无代码角色');

-- Dimension types: the org dimension is 'DIM_ORG' on direct-grant headers (t_perm_userperm.fdimtype) and 'bos_org'
-- on role assignments and disables (t_perm_userrole, t_perm_disfunperm); another dimension is its entity number
-- on both. Business roles hold orgs only (t_perm_bizroleorg). A data rule's frule and an operation rule's frule
-- are condition texts: a JSON array of {"field", "compare", "value"} conditions that all must hold.
-- permission parameters: a switch is on when its row holds '1', off without a row. enablesinglebizrole: single
-- business role mode (a user works under the one business role selected in t_perm_userselbizrole);
-- enablevalidatetime: the start/end times of role assignments are enforced; enableoldadmin: admins are the
-- old perm_admin rows instead of admin groups; superadminstrategy: admins see every registered entity.
create table if not exists t_perm_param (fkey varchar(100) primary key, fvalue varchar(100));
create table if not exists t_perm_userselbizrole (fuserid bigint primary key, fbizroleid bigint);
-- operation rules of a role: the role runs operation fopkey of an entity only on rows meeting frule (a
-- condition text, as data rules hold it)
create table if not exists t_perm_roleoprule (fid bigint primary key, froleid varchar(36), fbizappid varchar(36),
    fentitytypeid varchar(100), fopkey varchar(100), frule varchar(4000));
