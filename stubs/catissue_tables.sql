-- Stand-in for the biobank web application, which creates these two tables at its first start: only the columns that the importer names and checks.
CREATE TABLE catissue_institution (
	identifier BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	activity_status VARCHAR(50)
);

CREATE TABLE catissue_user (
	identifier BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	email_address VARCHAR(255),
	first_name VARCHAR(255),
	last_name VARCHAR(255),
	login_name VARCHAR(255),
	activity_status VARCHAR(50),
	institute_id BIGINT,
	password VARCHAR(255),
	domain_name VARCHAR(255),
	address VARCHAR(255),
	type VARCHAR(50),
	FOREIGN KEY (institute_id) REFERENCES catissue_institution (identifier)
);
