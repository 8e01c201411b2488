-- Report types and the report relations between positions (003_plugin). A relation row puts a
-- position under its superior position within one report type; the root position has superior 0.
create table if not exists t_org_reporttype (fid bigint primary key, fnumber varchar(100), fname varchar(200),
    fenable char(1) default '1');
create table if not exists t_org_reportrelation (fid bigint primary key, freporttypeid bigint, fpositionid bigint,
    fsuperiorpositionid bigint default 0);
-- the preset report type
merge into t_org_reporttype (fid, fnumber, fname, fenable) key (fid) values (1690596074244322304, 'default', '行政汇报', '1');
