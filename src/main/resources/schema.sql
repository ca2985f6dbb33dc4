-- Tables of the entities in cn.draravik.entity.po (MyBatis-Plus default names: class name in snake_case)

CREATE TABLE IF NOT EXISTS applet_module (
    id INT NOT NULL AUTO_INCREMENT,
    platform VARCHAR(255),
    user_type VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS cash_out_record (
    id INT NOT NULL AUTO_INCREMENT,
    amount DECIMAL(10,2),
    out_huifu_id VARCHAR(255),
    store_id INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS chapter (
    chapter_id INT NOT NULL AUTO_INCREMENT,
    course_id INT,
    video_duration INT,
    PRIMARY KEY (chapter_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS child_store_account (
    id INT NOT NULL AUTO_INCREMENT,
    percentage DECIMAL(10,4),
    account_balance DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS clinic_work_log (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255),
    phone_number VARCHAR(255),
    create_time DATE,
    medical_treatment TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS combo (
    id INT NOT NULL AUTO_INCREMENT,
    channel_id VARCHAR(255),
    device_id VARCHAR(255),
    combo_price DECIMAL(10,2),
    combo_name VARCHAR(255),
    image VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS conversation (
    session_id VARCHAR(64) NOT NULL,
    user_id VARCHAR(255),
    qa_json TEXT,
    symptom_summary TEXT,
    ai_diagnosis TEXT,
    PRIMARY KEY (session_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS course (
    id INT NOT NULL AUTO_INCREMENT,
    price DECIMAL(10,2),
    title TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS daily_schedules (
    id INT NOT NULL AUTO_INCREMENT,
    max_bookings INT,
    booked_count INT,
    status VARCHAR(255),
    schedule_date DATE,
    time_slot_code VARCHAR(255),
    physio_id INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS device (
    device_id VARCHAR(64) NOT NULL,
    store_id INT,
    status VARCHAR(255),
    force_pay INT DEFAULT 0,
    treat_status INT DEFAULT 0,
    operating_status INT DEFAULT 1,
    muid VARCHAR(255),
    PRIMARY KEY (device_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS dia_record (
    id INT NOT NULL AUTO_INCREMENT,
    part VARCHAR(255),
    area VARCHAR(255),
    question TEXT,
    batch_number VARCHAR(255),
    response TEXT,
    app_user_id INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS diagnosis_template (
    id INT NOT NULL AUTO_INCREMENT,
    location VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS exam_score (
    id INT NOT NULL AUTO_INCREMENT,
    score INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS golf_cust_info (
    id INT NOT NULL AUTO_INCREMENT,
    cust_name VARCHAR(255),
    gender INT,
    age INT,
    golfing_age INT,
    week_frequency INT,
    phone_number VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS grf_pj (
    id INT NOT NULL AUTO_INCREMENT,
    price DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS inventory_statistics (
    id INT NOT NULL AUTO_INCREMENT,
    type INT,
    product_name VARCHAR(255),
    quantity_in_stock INT,
    outbound_quantity INT,
    remaining_quantity INT,
    create_time DATE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS jk_physio (
    id INT NOT NULL AUTO_INCREMENT,
    store_id INT,
    physio_name VARCHAR(255),
    physio_tel VARCHAR(255),
    audit INT,
    status VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS jk_product (
    id INT NOT NULL AUTO_INCREMENT,
    product_name VARCHAR(255),
    product_type VARCHAR(255),
    product_status VARCHAR(255),
    product_stock INT,
    product_price DECIMAL(10,2),
    sales INT,
    exquisite VARCHAR(255),
    product_image VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS jk_store (
    id INT NOT NULL AUTO_INCREMENT,
    store_name VARCHAR(255),
    address VARCHAR(255),
    type VARCHAR(255),
    status VARCHAR(255),
    huifu_id VARCHAR(255),
    profit_sharing_percentage DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS message (
    session_id VARCHAR(64) NOT NULL,
    sort INT NOT NULL,
    user_message TEXT,
    ai_message TEXT,
    PRIMARY KEY (session_id, sort)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_app_user (
    id INT NOT NULL AUTO_INCREMENT,
    openid VARCHAR(255),
    phone_number VARCHAR(255),
    nickname VARCHAR(255),
    avatar VARCHAR(255),
    user_type VARCHAR(255) DEFAULT 'C',
    gender VARCHAR(255),
    age INT,
    height VARCHAR(255),
    weight VARCHAR(255),
    symptom TEXT,
    pain_number VARCHAR(255),
    therapy TEXT,
    fours_rating TEXT,
    evaluation_result TEXT,
    points INT DEFAULT 0,
    has_member INT,
    free_trial INT,
    first_store_id INT,
    first_physio_id INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_app_user_account (
    id INT NOT NULL AUTO_INCREMENT,
    mobile_user_id INT,
    account_balance DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_appointments (
    id INT NOT NULL AUTO_INCREMENT,
    appointment_no VARCHAR(255),
    mobile_user_id INT,
    daily_schedule_id INT,
    physio_id INT,
    visit_date DATE,
    time_slot_code VARCHAR(255),
    patient_name VARCHAR(255),
    patient_phone VARCHAR(255),
    pay_amount DECIMAL(10,2),
    pay_status INT,
    status VARCHAR(255),
    remark TEXT,
    treat_rating INT,
    evaluation TEXT,
    created_at DATETIME DEFAULT CURRENT_TIMESTAMP,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_order (
    order_id VARCHAR(64) NOT NULL,
    mobile_user_id INT,
    out_trade_no VARCHAR(255),
    hf_seq_id VARCHAR(255),
    refund_req_seq_id VARCHAR(255),
    total_price DECIMAL(10,2),
    status VARCHAR(255),
    order_type INT,
    description TEXT,
    store_id INT,
    device_id VARCHAR(255),
    physio_id INT,
    product_id INT,
    combo_id INT,
    course_id INT,
    delivery_way VARCHAR(255),
    recipient_name VARCHAR(255),
    recipient_phone VARCHAR(255),
    receiving_address VARCHAR(255),
    after_sale_status INT DEFAULT 0,
    refund_reason VARCHAR(255),
    refund_tracking_number VARCHAR(255),
    create_time DATETIME,
    pay_time DATETIME,
    apply_refund_time DATETIME,
    refund_finish_time DATETIME,
    PRIMARY KEY (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_order_item (
    id INT NOT NULL AUTO_INCREMENT,
    mobile_order_id VARCHAR(255),
    store_id INT,
    product_id INT,
    combo_id INT,
    price DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_user_address (
    address_id INT NOT NULL AUTO_INCREMENT,
    mobile_user_id INT,
    recipient_name VARCHAR(255),
    recipient_phone VARCHAR(255),
    receiving_address VARCHAR(255),
    default_addr INT,
    create_time DATETIME,
    update_time DATETIME,
    PRIMARY KEY (address_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_user_have_course (
    id INT NOT NULL AUTO_INCREMENT,
    mobile_user_id INT,
    course_id INT,
    status INT,
    buy_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_user_medical_visit_info (
    id INT NOT NULL AUTO_INCREMENT,
    mobile_user_id INT,
    name VARCHAR(255),
    phone_number VARCHAR(255),
    its_default INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS mobile_user_video_progress (
    id INT NOT NULL AUTO_INCREMENT,
    mobile_user_id INT,
    chapter_id INT,
    spent_time INT,
    last_position INT,
    progress INT,
    update_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS order_review (
    id INT NOT NULL AUTO_INCREMENT,
    order_id VARCHAR(255),
    content TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS physio_exam (
    id INT NOT NULL AUTO_INCREMENT,
    subject INT,
    type INT,
    title TEXT,
    answer TEXT,
    correct_answer TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS physio_schedules (
    id INT NOT NULL AUTO_INCREMENT,
    physio_id INT,
    time_slot_code VARCHAR(255),
    max_bookings INT,
    active INT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS physio_thirteen_area (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS product_carousel (
    id INT NOT NULL AUTO_INCREMENT,
    product_id INT,
    type VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS question (
    id INT NOT NULL AUTO_INCREMENT,
    sort INT,
    options TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS recharge_package (
    id INT NOT NULL AUTO_INCREMENT,
    recharge_price DECIMAL(10,2),
    gift_amount DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS report_template (
    id INT NOT NULL AUTO_INCREMENT,
    text TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS run_consultation (
    id INT NOT NULL AUTO_INCREMENT,
    lesion TEXT,
    conclusion TEXT,
    plan TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS store_account (
    id INT NOT NULL AUTO_INCREMENT,
    store_id INT,
    balance DECIMAL(10,2),
    available_balance DECIMAL(10,2),
    freeze_balance DECIMAL(10,2),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sub_health_dietary_regulation (
    id INT NOT NULL AUTO_INCREMENT,
    symptom_description TEXT,
    common_reasons TEXT,
    lack_nutrients TEXT,
    fruit_suggestion TEXT,
    vegetable_suggestion TEXT,
    diagnostic_reference TEXT,
    detect_and_add TEXT,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_dict (
    dict_code INT NOT NULL AUTO_INCREMENT,
    dict_type VARCHAR(255),
    dict_value VARCHAR(255),
    status VARCHAR(255),
    PRIMARY KEY (dict_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_file (
    id INT NOT NULL AUTO_INCREMENT,
    file_name VARCHAR(255),
    bucket_name VARCHAR(255),
    url VARCHAR(1024),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS time_slots (
    id INT NOT NULL AUTO_INCREMENT,
    slot_code VARCHAR(255),
    start_time TIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS treat_parameter (
    id INT NOT NULL AUTO_INCREMENT,
    part VARCHAR(255),
    symptoms_name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_consultation_record (
    id INT NOT NULL AUTO_INCREMENT,
    user_id INT,
    batch_number VARCHAR(255),
    patient_name VARCHAR(255),
    phone_number VARCHAR(255),
    pain_area TEXT,
    taboo TEXT,
    drug_price VARCHAR(255),
    chinese_diagnosis TEXT,
    western_diagnosis TEXT,
    department VARCHAR(255),
    electronic_prescription_url VARCHAR(1024),
    coordinator_sign_url VARCHAR(1024),
    proofreader_sign_url VARCHAR(1024),
    create_time DATE,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_device_treat_record (
    id INT NOT NULL AUTO_INCREMENT,
    device_id VARCHAR(255),
    user_id INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS user_free_trial_info (
    id INT NOT NULL AUTO_INCREMENT,
    user_id INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wx_user_session (
    id INT NOT NULL AUTO_INCREMENT,
    openid VARCHAR(255),
    session_id BIGINT,
    session_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wx_vip_recharge (
    id INT NOT NULL AUTO_INCREMENT,
    openid VARCHAR(255),
    order_id VARCHAR(255),
    recharge_amount DECIMAL(10,2),
    present_amount DECIMAL(10,2),
    pay_status INT,
    create_time DATETIME,
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS ynzk_system_device (
    id INT NOT NULL AUTO_INCREMENT,
    muid VARCHAR(255),
    serial VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Read by JointMapper.selectJointVOList (no entity)
CREATE TABLE IF NOT EXISTS joint (
    id INT NOT NULL AUTO_INCREMENT,
    name VARCHAR(255),
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
