-- doubleline's block table: a block is a named group of spots, SPOT_IDS in the form ';12;34;'
CREATE TABLE IF NOT EXISTS TRAFFIC_BLOCK (
    ID         BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    BLOCK_NAME VARCHAR(64)  NOT NULL,
    SPOT_IDS   VARCHAR(1024) NOT NULL
);
