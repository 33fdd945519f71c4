-- Schema of the local database, read by util/DatabaseFileProcs.kt when it makes the file anew.
-- Every value is bound as text, so numeric columns are declared INTEGER or REAL to give them
-- numeric affinity. Keys exist only where an upsert or INSERT OR IGNORE needs them.
-- Statements end with a semicolon at the end of a line. No semicolon appears anywhere else.

CREATE TABLE products (
    id INTEGER PRIMARY KEY,
    name TEXT,
    is_listed INTEGER,
    min_count_in_frame INTEGER,
    max_count_in_frame INTEGER
);

CREATE TABLE product_sizes (
    id INTEGER PRIMARY KEY,
    product_id INTEGER,
    edge_left INTEGER,
    edge_right INTEGER,
    edge_bottom INTEGER,
    edge_top INTEGER,
    name TEXT,
    description TEXT,
    image_filename TEXT,
    position INTEGER,
    is_listed INTEGER
);

CREATE TABLE holes (
    id INTEGER PRIMARY KEY,
    product_id INTEGER,
    name TEXT,
    x INTEGER,
    y INTEGER,
    mirrored_hole_id INTEGER,
    mirror_group INTEGER
);

CREATE TABLE leds (
    id INTEGER PRIMARY KEY,
    product_size_id INTEGER,
    hole_id INTEGER,
    position INTEGER
);

CREATE TABLE products_angles (
    product_id INTEGER,
    angle INTEGER,
    PRIMARY KEY (product_id, angle)
);

CREATE TABLE layouts (
    id INTEGER PRIMARY KEY,
    product_id INTEGER,
    name TEXT,
    instagram_caption TEXT,
    is_mirrored INTEGER,
    is_listed INTEGER,
    password TEXT,
    created_at TEXT
);

CREATE TABLE product_sizes_layouts_sets (
    id INTEGER PRIMARY KEY,
    product_size_id INTEGER,
    layout_id INTEGER,
    set_id INTEGER,
    image_filename TEXT,
    is_listed INTEGER
);

CREATE TABLE sets (
    id INTEGER PRIMARY KEY,
    name TEXT,
    hsm INTEGER
);

CREATE TABLE shapes (
    id INTEGER PRIMARY KEY,
    name TEXT
);

CREATE TABLE holds (
    id INTEGER PRIMARY KEY,
    set_id INTEGER,
    shape_id INTEGER
);

CREATE TABLE placements (
    id INTEGER PRIMARY KEY,
    layout_id INTEGER,
    hole_id INTEGER,
    hold_id INTEGER,
    rotation INTEGER,
    default_placement_role_id INTEGER
);

CREATE TABLE placement_roles (
    id INTEGER PRIMARY KEY,
    product_id INTEGER,
    position INTEGER,
    name TEXT,
    full_name TEXT,
    led_color TEXT,
    screen_color TEXT
);

CREATE TABLE attempts (
    id INTEGER PRIMARY KEY,
    position INTEGER,
    name TEXT
);

CREATE TABLE kits (
    serial_number TEXT PRIMARY KEY,
    name TEXT,
    is_autoconnect INTEGER,
    is_listed INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE users (
    id INTEGER PRIMARY KEY,
    username TEXT,
    created_at TEXT
);

CREATE TABLE user_permissions (
    user_id INTEGER,
    name TEXT,
    PRIMARY KEY (user_id, name)
);

-- created_at NULL = not yet accepted by the server. rejection_reason_code non-NULL = rejected.
CREATE TABLE walls (
    uuid TEXT PRIMARY KEY,
    user_id INTEGER,
    name TEXT,
    product_id INTEGER,
    is_adjustable INTEGER,
    angle INTEGER,
    layout_id INTEGER,
    product_size_id INTEGER,
    hsm INTEGER,
    serial_number TEXT,
    created_at TEXT,
    rejection_reason_code INTEGER
);

CREATE TABLE walls_sets (
    wall_uuid TEXT,
    set_id INTEGER,
    PRIMARY KEY (wall_uuid, set_id)
);

-- INSERT OR IGNORE writes only wall_uuid, leaving the other two columns NULL.
CREATE TABLE wall_expungements (
    wall_uuid TEXT PRIMARY KEY,
    created_at TEXT,
    rejection_reason_code INTEGER
);

CREATE TABLE climbs (
    uuid TEXT PRIMARY KEY,
    layout_id INTEGER,
    setter_id INTEGER,
    setter_username TEXT,
    name TEXT,
    description TEXT,
    hsm INTEGER,
    edge_left INTEGER,
    edge_right INTEGER,
    edge_bottom INTEGER,
    edge_top INTEGER,
    angle INTEGER,
    frames_count INTEGER,
    frames_pace INTEGER,
    frames TEXT,
    is_draft INTEGER,
    is_listed INTEGER,
    created_at TEXT
);

CREATE TABLE climb_stats (
    climb_uuid TEXT,
    angle INTEGER,
    display_difficulty REAL,
    benchmark_difficulty REAL,
    ascensionist_count INTEGER,
    difficulty_average REAL,
    quality_average REAL,
    fa_username TEXT,
    fa_at TEXT,
    PRIMARY KEY (climb_uuid, angle)
);

-- Written by an INSERT without a column list: exactly these two columns, in this order.
CREATE TABLE climb_random_positions (
    climb_uuid TEXT PRIMARY KEY,
    position INTEGER
);

CREATE TABLE beta_links (
    climb_uuid TEXT,
    link TEXT,
    foreign_username TEXT,
    angle INTEGER,
    thumbnail TEXT,
    is_listed INTEGER,
    created_at TEXT,
    PRIMARY KEY (climb_uuid, link)
);

CREATE TABLE ascents (
    uuid TEXT PRIMARY KEY,
    wall_uuid TEXT,
    climb_uuid TEXT,
    angle INTEGER,
    is_mirror INTEGER,
    user_id INTEGER,
    attempt_id INTEGER,
    bid_count INTEGER,
    quality INTEGER,
    difficulty INTEGER,
    is_benchmark INTEGER,
    comment TEXT,
    climbed_at TEXT,
    created_at TEXT,
    rejection_reason_code INTEGER
);

CREATE TABLE bids (
    uuid TEXT PRIMARY KEY,
    user_id INTEGER,
    climb_uuid TEXT,
    angle INTEGER,
    is_mirror INTEGER,
    bid_count INTEGER,
    comment TEXT,
    climbed_at TEXT,
    created_at TEXT
);

CREATE TABLE tags (
    entity_uuid TEXT,
    user_id INTEGER,
    name TEXT,
    is_listed INTEGER,
    PRIMARY KEY (entity_uuid, user_id, name)
);

CREATE TABLE circuits (
    uuid TEXT PRIMARY KEY,
    name TEXT,
    description TEXT,
    color TEXT,
    user_id INTEGER,
    is_public INTEGER,
    is_listed INTEGER,
    created_at TEXT,
    updated_at TEXT
);

CREATE TABLE circuits_climbs (
    circuit_uuid TEXT,
    climb_uuid TEXT,
    position INTEGER,
    PRIMARY KEY (circuit_uuid, climb_uuid)
);

CREATE TABLE shared_syncs (
    table_name TEXT PRIMARY KEY,
    last_synchronized_at TEXT
);

CREATE TABLE user_syncs (
    user_id INTEGER,
    table_name TEXT,
    last_synchronized_at TEXT,
    PRIMARY KEY (user_id, table_name)
);

CREATE TABLE difficulty_grades (
    difficulty INTEGER PRIMARY KEY,
    boulder_name TEXT,
    route_name TEXT,
    is_listed INTEGER
);

-- Angle-independent stats per climb: counts summed over all angles, difficulty and quality
-- averaged over all angles weighted by ascensionist count.
CREATE VIEW climb_cache_fields AS
SELECT
    climb_uuid,
    SUM(ascensionist_count) AS ascensionist_count,
    SUM(display_difficulty * ascensionist_count) / NULLIF(SUM(ascensionist_count), 0) AS display_difficulty,
    SUM(quality_average * ascensionist_count) / NULLIF(SUM(ascensionist_count), 0) AS quality_average
FROM climb_stats
GROUP BY climb_uuid;

-- Grade names by difficulty, one French grade step per difficulty: boulder_name is Font/V,
-- route_name is French/YDS.
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (10, '4a/V0', '4a/5.5', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (11, '4b/V0', '4b/5.6', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (12, '4c/V0', '4c/5.7', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (13, '5a/V1', '5a/5.8', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (14, '5b/V1', '5b/5.9', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (15, '5c/V2', '5c/5.10a', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (16, '6a/V3', '6a/5.10b', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (17, '6a+/V3', '6a+/5.10c', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (18, '6b/V4', '6b/5.10d', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (19, '6b+/V4', '6b+/5.11a', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (20, '6c/V5', '6c/5.11b', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (21, '6c+/V5', '6c+/5.11c', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (22, '7a/V6', '7a/5.11d', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (23, '7a+/V7', '7a+/5.12a', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (24, '7b/V8', '7b/5.12b', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (25, '7b+/V8', '7b+/5.12c', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (26, '7c/V9', '7c/5.12d', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (27, '7c+/V10', '7c+/5.13a', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (28, '8a/V11', '8a/5.13b', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (29, '8a+/V12', '8a+/5.13c', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (30, '8b/V13', '8b/5.13d', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (31, '8b+/V14', '8b+/5.14a', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (32, '8c/V15', '8c/5.14b', 1);
INSERT INTO difficulty_grades (difficulty, boulder_name, route_name, is_listed) VALUES (33, '8c+/V16', '8c+/5.14c', 1);
