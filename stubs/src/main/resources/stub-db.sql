-- Stand-in for the host platform (not the real database): the platform tables the project's SQL reads.
CREATE TABLE t_int_language (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50));
INSERT INTO t_int_language VALUES (1, 'zh_CN', '简体中文'), (2, 'en_US', 'English'), (3, 'zh_TW', '繁體中文');
CREATE TABLE t_bas_industry_version (fproductnumber VARCHAR(50), fversion VARCHAR(20));
INSERT INTO t_bas_industry_version VALUES ('constellation_base', '5.0.1.0'), ('constellation_fi', '5.0.1.2'), ('other_product', '6.0.0.0');
