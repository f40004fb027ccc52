-- Schema of the main database for PostgreSQL: psql -d DBNAME -f db/postgresql.sql
-- timestamp is text ('yyyy-MM-dd HH:mm:ss'): the reports bind their period bounds as strings.
create table device (dev_id serial primary key, ip integer, name varchar(64));
create table firewall (fw_id serial primary key, dev_id integer, type integer, timestamp varchar(26), duration integer, s_ip integer, s_port integer, t_ip integer, t_port integer, protocol integer, sent bigint, rcvd bigint);
create table ips (ips_id serial primary key, dev_id integer, type integer, timestamp varchar(26), attack_id integer, attack_name varchar(128), priority integer, s_ip integer, s_port integer, t_ip integer, t_port integer, protocol integer, status integer, message varchar(512));
create table av (av_id serial primary key, dev_id integer, type integer, timestamp varchar(26), s_ip integer, s_port integer, t_ip integer, t_port integer, protocol integer, priority integer, status integer, sender varchar(128), rcpt varchar(128), virus varchar(128), message varchar(512));
create table spam (spam_id serial primary key, dev_id integer, type integer, timestamp varchar(26), s_ip integer, s_port integer, t_ip integer, t_port integer, protocol integer, priority integer, status integer, sender varchar(128), rcpt varchar(128), message varchar(512));
create table webfilter (wf_id serial primary key, dev_id integer, type integer, timestamp varchar(26), s_ip integer, s_port integer, t_ip integer, t_port integer, priority integer, status integer, username varchar(64), hostname varchar(128), url varchar(512), message varchar(512));
create table event (evt_id serial primary key, dev_id integer, type varchar(32), timestamp varchar(26), priority integer, message varchar(512));
