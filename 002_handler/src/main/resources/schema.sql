-- Permission log tables (DBRoute.log). fperm_logid in every other table is the fid of t_perm_log.

-- log header: one row per permission change log. fhas_gen_diff is the diff status: null until the
-- diff is generated, 'success' once its diff rows are written, otherwise the error message.
create table if not exists t_perm_log (fid bigint primary key, fhas_gen_diff varchar);
-- users affected by the logged change
create table if not exists t_perm_log_affect_user (fid bigint primary key, fperm_logid bigint, fuser_id bigint);

-- diff rows: fdatachange_type add / delete / modify, fdatachange_type_desc its text
create table if not exists t_perm_log_diff_funcperm (fid bigint primary key, fperm_logid bigint,
    fcloud_id varchar(36), fcloud_name varchar(200), fapp_id varchar(36), fapp_name varchar(200),
    fentity_id varchar(100), fentity_name varchar(200), fperm_item_id varchar(36), fperm_item_name varchar(200),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_bcperm (fid bigint primary key, fperm_logid bigint,
    fcloud_id varchar(36), fcloud_name varchar(200), fapp_id varchar(36), fapp_name varchar(200),
    fentity_id varchar(100), fentity_name varchar(200), fperm_item_id varchar(36), fperm_item_name varchar(200),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_disperm (fid bigint primary key, fperm_logid bigint,
    fcloud_id varchar(36), fcloud_name varchar(200), fapp_id varchar(36), fapp_name varchar(200),
    fentity_id varchar(100), fentity_name varchar(200), fperm_item_id varchar(36), fperm_item_name varchar(200),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_app (fid bigint primary key, fperm_logid bigint,
    fcloud_id varchar(36), fcloud_name varchar(200), fapp_id varchar(36), fapp_name varchar(200),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
-- administrators of an admin group: fname is the person's name, fuser_name the login name
create table if not exists t_perm_log_diff_admorgusr (fid bigint primary key, fperm_logid bigint,
    fuser_id bigint, fname varchar(200), fnumber varchar(100), fuser_name varchar(100), fphone varchar(50),
    femail varchar(100),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_busiunit (fid bigint primary key, fperm_logid bigint,
    fbusiunit_id bigint, fbusiunit_number varchar(100), fbusiunit_name varchar(200),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_commrole (fid bigint primary key, fperm_logid bigint,
    frole_number varchar(100), frole_name varchar(200), fenable char(1), fop_enable_desc varchar(50),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
-- orgs administered by an admin group / org range of a business role (flags '1'/'0')
create table if not exists t_perm_log_diff_admorg (fid bigint primary key, fperm_logid bigint,
    forg_id bigint, forg_number varchar(100), forg_name varchar(200), fisincludesuborg char(1),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
create table if not exists t_perm_log_diff_dimrange (fid bigint primary key, fperm_logid bigint,
    fdim_id bigint, fdim_number varchar(100), fdim_name varchar(200), fisincludesub char(1),
    fop_desc varchar(500), fcreate_time timestamp, fdatachange_type varchar(10), fdatachange_type_desc varchar(50));
