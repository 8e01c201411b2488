-- Stand-in platform tables (host data): orgs, users, positions, app and entity metadata, system parameters.
-- Flags are char(1) '1'/'0'; names of clouds, apps, entities are kept per language in the *_l tables.

create table if not exists t_org_org (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fparentid bigint default 0, fenable char(1) default '1');
-- org views (e.g. 01 administrative, 15 business unit) and the org tree of each view
create table if not exists t_org_viewschema (fid bigint primary key, fnumber varchar(50), fname varchar(200));
create table if not exists t_org_structure (fid bigint primary key, fviewid bigint, forgid bigint,
    fparentid bigint default 0, ffullname varchar(500), fenable char(1) default '1');

create table if not exists t_sec_user (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fenable char(1) default '1');
create table if not exists t_sec_usergroupstaff (fid bigint primary key, fusergroupid bigint, fuserid bigint);
create table if not exists t_org_position (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fdptid bigint default 0, fenable char(1) default '1');
create table if not exists t_sec_userposition (fid bigint primary key, fuserid bigint, fpositionid bigint,
    forgid bigint, forgstructureid bigint default 0);

create table if not exists t_meta_bizcloud (fid varchar(36) primary key, fnumber varchar(100), fseq int default 0);
create table if not exists t_meta_bizcloud_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_meta_bizapp (fid varchar(36) primary key, fnumber varchar(100), fbizcloudid varchar(36),
    fdeploystatus char(1) default '2', fmasterid varchar(36) default ' ', findustry varchar(36) default ' ');
create table if not exists t_meta_bizapp_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
create table if not exists t_meta_appruntime (fid varchar(36) primary key, fappid varchar(36), falluserapp char(1) default '0');
create table if not exists t_meta_appruntime_l (fpkid varchar(36), fappid varchar(36), flocaleid varchar(10), fname varchar(200));
-- menus of an app: each opens a form
create table if not exists t_meta_appmenu (fid varchar(36) primary key, fappid varchar(36), fformid varchar(100),
    fname varchar(200), fseq int default 0);
create table if not exists t_meta_entitydesign (fid varchar(36) primary key, fnumber varchar(100), fbizappid varchar(36),
    fmodeltype varchar(50), fistemplate char(1) default '0', ftype char(1) default '0');
create table if not exists t_meta_entitydesign_l (fpkid varchar(36), fid varchar(36), flocaleid varchar(10), fname varchar(200));
-- fid is the entity number
create table if not exists t_meta_mainentityinfo (fid varchar(100) primary key, fdentityid varchar(36),
    fmodeltype varchar(50), fbizappid varchar(36));
create table if not exists t_meta_mainentityinfo_l (fpkid varchar(36), fid varchar(100), flocaleid varchar(10), fname varchar(200));
create table if not exists t_meta_bizunitrelform (fid varchar(36) primary key, fbizappid varchar(36), fformid varchar(36));

create table if not exists t_bas_sysparameter (fid varchar(36) primary key, fsubsystem varchar(100), fdata varchar(4000),
    forgid bigint, fparamid varchar(36));
create table if not exists t_bas_sysparaconsole (fid varchar(36) primary key, fformid varchar(100));
-- permission control of an entity (its metadata, see kd.bos.entity.PermissionControlType): fcontrolfunction
-- '1' when its function permissions are checked; fdimension its permission dimension (DIM_NULL none, bos_org
-- org, or the entity number of another dimension); fdimfield1 / fdimfield2 the fields holding the checked
-- dimension object; forgview the org view of its org permissions. An entity without a row is
-- function-controlled, without dimension, in org view 15.
create table if not exists t_meta_entitypermctrl (fid varchar(100) primary key, fcontrolfunction char(1) default '1',
    fdimension varchar(100) default 'DIM_NULL', fdimfield1 varchar(100), fdimfield2 varchar(100),
    forgview varchar(36) default '15');
