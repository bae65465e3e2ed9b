-- The default tenant DBA and its tables; run on each connection.
create schema if not exists DBA;

create table if not exists DBA.tba_calnetra (
  c_id int identity primary key, c_user varchar(50), c_gesnum varchar(50), c_subject varchar(200),
  c_createdate timestamp, c_contractdate timestamp, c_amt numeric(18,2), c_stageid int,
  c_possibility varchar(10), c_status varchar(10), c_remark varchar(500), c_finddate varchar(30),
  c_stagedate timestamp, c_updatedate timestamp, c_goodnam varchar(200));
create table if not exists DBA.tba_salestage (
  c_id int identity primary key, c_name varchar(100), c_possibility varchar(10), c_order int,
  c_staydays int, c_finish varchar(10), c_remark varchar(500));
create table if not exists DBA.tba_salepropulsion (
  c_id int identity primary key, c_salechanceid int, c_salestageid int, c_stagedate timestamp,
  c_possibility varchar(10), c_remark varchar(500));
create table if not exists DBA.tba_gescod (c_gesnum varchar(50), c_gesnam varchar(200), c_user varchar(50));
create table if not exists DBA.tbr_gestrk (c_id int, c_salechanceid int);
create table if not exists DBA.tba_salestarget (
  c_year int, c_month int, c_type varchar(10), c_stfnum varchar(50),
  c_contractamt int, c_paymentamt int, c_customeramt int);
create table if not exists DBA.tbt_salecontracth (
  c_id int, c_stfnum varchar(50), c_amt numeric(18,2), c_status varchar(10), c_subdate timestamp,
  c_recamt numeric(18,2));
create view if not exists DBA.v_contractbalaamt as
  select c_stfnum, c_subdate, c_amt - c_recamt as c_balaamt from DBA.tbt_salecontracth where c_status <> '0';
create table if not exists DBA.ts_usr (c_id varchar(50), c_nam varchar(100), c_stf_id varchar(50), c_mrk varchar(1));
create table if not exists DBA.ta_dptcod (
  c_dptcod varchar(50), c_dptnam varchar(100), c_mrk varchar(1), c_clientmanager varchar(500));
create table if not exists DBA.ta_stfcod (
  c_stfnum varchar(50), c_stfnam varchar(100), c_dptnum varchar(50), c_mrk varchar(1), c_ex1 varchar(1));
create table if not exists DBA.ts_opt (c_id varchar(50), c_val varchar(200));
create table if not exists DBA.ts_usrset (c_usrid varchar(50), c_id varchar(50), c_val varchar(200));
create table if not exists DBA.ts_usrprm (c_prmid varchar(50), c_type varchar(1), c_id varchar(50));
create table if not exists DBA.ts_sysinf (c_prdid varchar(50), c_cstnam varchar(200));
